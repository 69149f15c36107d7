/*
 * Submits two WaitingTasks that each block on their own latch, and finds one by id through
 * TasksManagerProxy, cancelling it from the lookup callback. It then releases both and waits for
 * the proxy's task list to empty. The expected outcomes are one onPostExecute result and one
 * onCancelled call, each exactly once. After finishing, a task can no longer be found, and its
 * lookup reports null.
 */
package com.ralvavan.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tasks run on a worker thread and are found through the {@link TasksManagerProxy} while they run.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private final List<String> _outcomes = new ArrayList<String>();

    private class WaitingTask extends Task<String, Void, String> {
        /**
         * Keeps doInBackground waiting until the test counts down, so the task is still listed
         * when it is looked up; the wait gives up after 5 s.
         */
        final CountDownLatch _release = new CountDownLatch(1);

        WaitingTask(Context context) {
            super(context, null);
        }

        @Override
        protected String doInBackground(String name) throws Exception {
            _release.await(5, TimeUnit.SECONDS);
            return name + " done";
        }

        @Override
        protected void onPostExecute(String result) {
            _outcomes.add(result);
        }

        @Override
        protected void onCancelled() {
            _outcomes.add("cancelled");
        }
    }

    @Test
    public void runningTaskIsFoundByIdAndEndsInPostExecuteOrCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TasksManagerProxy proxy = TasksManagerProxy.getInstance(context);
        WaitingTask finished = new WaitingTask(context);
        WaitingTask cancelled = new WaitingTask(context);
        finished.submit("download");
        cancelled.submit("other");
        final List<Task<?, ?, ?>> found = new ArrayList<Task<?, ?, ?>>();
        TasksManagerProxy.SearchTaskRequestListener cancelFound = new TasksManagerProxy.SearchTaskRequestListener() {
            @Override
            public void onTaskRequestReturned(Task<?, ?, ?> task) {
                found.add(task);
                // cancel(false) leaves the waiting doInBackground running to its end; the task is
                // then expected to finish through onCancelled instead of onPostExecute.
                task.cancel(false);
            }
        };

        proxy.find(cancelled.getId(), cancelFound);
        // The lookup answer is delivered through the main looper, so found is filled only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(cancelled, found.get(0));
        finished._release.countDown();
        cancelled._release.countDown();
        // Polls for up to 5 s of real time until the proxy lists no tasks, as both tasks end on
        // worker threads once their latches are released.
        long end = System.currentTimeMillis() + 5000;
        while (proxy.getTasks().hasNext() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Runs the end callbacks that the finished tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(proxy.getTasks().hasNext());
        // Compared as sets because the two tasks may end in either order; the size check below
        // then rules out a duplicate outcome.
        assertEquals(new HashSet<String>(Arrays.asList("download done", "cancelled")), new HashSet<String>(_outcomes));
        assertEquals(2, _outcomes.size());
        proxy.find(finished.getId(), new TasksManagerProxy.SearchTaskRequestListener() {
            @Override
            public void onTaskRequestReturned(Task<?, ?, ?> task) {
                found.add(task);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // A finished task is no longer known to the proxy, so the lookup callback receives null.
        assertNull(found.get(1));
    }
}
