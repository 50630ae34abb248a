/*
 * Throttles String-result tasks such as AsyncTaskEntry with a FIFO queue and an active list,
 * created lazily through getInstance. push queues a task and starts the oldest one while fewer
 * than MAX_CONNECTIONS are active. didComplete, called from AsyncTaskEntry.onPostExecute, removes
 * the finished task and starts the next queued one.
 */
package com.lanreza.nsdk.asyntasks;

import android.os.AsyncTask;

import java.util.ArrayList;

public class AsyncTaskEntryManager {
    public static final int MAX_CONNECTIONS = 20;

    private static AsyncTaskEntryManager instance;

    private ArrayList<AsyncTask<Void, Void, String>> active;

    private ArrayList<AsyncTask<Void, Void, String>> queue;

    public static AsyncTaskEntryManager getInstance(){
        if(instance == null){
            instance = new AsyncTaskEntryManager();
        }
        return instance;
    }

    public AsyncTaskEntryManager(){
        active = new ArrayList<>();
        queue = new ArrayList<>();
    }

    public void push(AsyncTask<Void, Void, String> task){
        queue.add(task);
        if(active.size() < MAX_CONNECTIONS){
            startNext();
        }
    }

    private void startNext(){
        if(!queue.isEmpty()){
            AsyncTask<Void, Void, String> task = queue.get(0);
            queue.remove(0);
            active.add(task);
            task.execute();
        }
    }

    public void didComplete(AsyncTask<Void, Void, String> task){
        active.remove(task);
        startNext();
    }
}
