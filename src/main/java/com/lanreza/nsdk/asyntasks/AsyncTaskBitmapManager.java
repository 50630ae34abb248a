/*
 * Throttles bitmap-producing AsyncTasks by holding a FIFO queue and an active list. push queues
 * each task and starts the oldest one at once while fewer than MAX_CONNECTIONS are running.
 * didComplete frees a slot and starts the next queued task. Because only didComplete shrinks the
 * active list, each task has to report back through it.
 */
package com.lanreza.nsdk.asyntasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;

public class AsyncTaskBitmapManager {
    public static final int MAX_CONNECTIONS = 20;

    private static AsyncTaskBitmapManager instance;

    private ArrayList<AsyncTask<Void, Void, Bitmap>> active;

    private ArrayList<AsyncTask<Void, Void, Bitmap>> queue;

    public static AsyncTaskBitmapManager getInstance(){
        if(instance == null){
            instance = new AsyncTaskBitmapManager();
        }
        return instance;
    }

    public AsyncTaskBitmapManager(){
        active = new ArrayList<>();
        queue = new ArrayList<>();
    }

    public void push(AsyncTask<Void, Void, Bitmap> task){
        queue.add(task);
        // With 20 tasks already active, a 21st push only queues it until some task calls
        // didComplete.
        if(active.size() < MAX_CONNECTIONS){
            startNext();
        }
    }

    private void startNext(){
        if(!queue.isEmpty()){
            AsyncTask<Void, Void, Bitmap> task = queue.get(0);
            queue.remove(0);
            active.add(task);
            task.execute();
        }
    }

    public void didComplete(AsyncTask<Void, Void, Bitmap> task){
        active.remove(task);
        startNext();
    }
}
