package com.ralvavan.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps the tasks that run in the process and finds them by identifier.
 */
public class TasksManagerProxy {

    private static TasksManagerProxy sInstance;

    private final LinkedHashMap<Long, Task<?, ?, ?>> _tasks = new LinkedHashMap<Long, Task<?, ?, ?>>();
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Receives the outcome of {@link #find}.
     */
    public interface SearchTaskRequestListener {

        /**
         * @param task the running task found, or null when no running task has that identifier
         */
        void onTaskRequestReturned(Task<?, ?, ?> task);
    }

    private TasksManagerProxy() {
    }

    /**
     * @return the shared instance
     */
    public static synchronized TasksManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TasksManagerProxy();
        }
        return sInstance;
    }

    /**
     * @return an iterator over a snapshot of the running tasks, in start order
     */
    public synchronized Iterator<Task<?, ?, ?>> getTasks() {
        return new ArrayList<Task<?, ?, ?>>(_tasks.values()).iterator();
    }

    /**
     * Looks for a running task; the listener gets the answer on the main thread.
     *
     * @param taskId the task identifier
     * @param listener receives the task, or null
     */
    public void find(final long taskId, final SearchTaskRequestListener listener) {
        final Task<?, ?, ?> task;
        synchronized (this) {
            task = _tasks.get(taskId);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskRequestReturned(task);
            }
        });
    }

    synchronized void register(Task<?, ?, ?> task) {
        _tasks.put(task.getId(), task);
    }

    synchronized void unregister(Task<?, ?, ?> task) {
        _tasks.remove(task.getId());
    }
}
