/*
 * Checks AsyncTaskBitmapManager's running limit and queue order with tasks that do no work and
 * only record, in started, the order in which their onPreExecute runs. The expected count of 20
 * ties the test to MAX_CONNECTIONS being 20.
 */
package com.lanreza.nsdk.asyntasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskBitmapManagerTest {
    private final List<Integer> started = new ArrayList<>();

    /** A bitmap task that records its start and, like a real one, reports its completion. */
    private class BitmapTask extends AsyncTask<Void, Void, Bitmap> {
        final int index;

        BitmapTask(int index) {
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            started.add(index);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return null;
        }
    }

    @Test
    public void atMostTwentyTasksRunAndEachCompletionStartsTheOldestWaiting() {
        AsyncTaskBitmapManager manager = new AsyncTaskBitmapManager();
        List<BitmapTask> tasks = new ArrayList<>();
        for (int i = 0; i < AsyncTaskBitmapManager.MAX_CONNECTIONS + 2; i++) {
            tasks.add(new BitmapTask(i));
            manager.push(tasks.get(i));
        }
        // Runs any pending main-looper work before the starts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, started.size());

        // Finishing task 3 rather than the first running one still starts index 20, the oldest
        // waiting.
        manager.didComplete(tasks.get(3));
        assertEquals(Integer.valueOf(20), started.get(20));
        assertEquals(21, started.size());

        // Only task 21 was left waiting, so two completions raise the count by one, to 22.
        manager.didComplete(tasks.get(0));
        manager.didComplete(tasks.get(1));
        assertEquals(22, started.size());
    }
}
