package com.ralvavan.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A background task known to the {@link TasksManagerProxy} and shown in the notification area
 * (through a {@link TasksManagerNotifView}, from its {@link TaskInfo}).
 * <p>
 * {@link #submit} runs {@link #doInBackground} on a worker thread; then {@link #onPostExecute},
 * {@link #onCancelled} or {@link #onException} runs on the main thread. A task may also run in
 * line, inside another one ({@link #runInline}): it then belongs to that task, its {@link #head()},
 * and is cancelled with it.
 *
 * @param <Params> the parameter of the work
 * @param <Progress> the progress values (none are sent; the notification shows
 *        {@link #setNotificationProgress})
 * @param <Result> the result of the work
 */
public abstract class Task<Params, Progress, Result> {

    private static final String LOG_TAG = "Task";

    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final long _id;
    private final Context _context;
    private final TaskInfo _taskInfo;
    private TasksManagerNotifView _notifView;

    private volatile Task<?, ?, ?> _parent;
    private volatile boolean _cancelled;
    private Params _params;
    private Future<?> _future;
    private final AtomicBoolean _started = new AtomicBoolean();

    /**
     * @param context any context
     * @param taskInfo what the notification area shows for the task, may be null
     */
    public Task(Context context, TaskInfo taskInfo) {
        _id = sNextId.getAndIncrement();
        _context = context != null ? context.getApplicationContext() : null;
        _taskInfo = taskInfo;
    }

    /**
     * The work, run on a worker thread (or on the thread of the task that runs it in line). It
     * should return early when {@link #isCancelled()} turns true.
     *
     * @param params the parameter given to {@link #submit(Object)}, or null
     * @return the result handed to {@link #onPostExecute}
     * @throws Exception when the work fails
     */
    protected abstract Result doInBackground(Params params) throws Exception;

    /**
     * Called on the main thread with the result of a task that succeeded.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Called on the main thread once a cancelled task stopped.
     */
    protected void onCancelled() {
    }

    /**
     * Called on the main thread when the work threw an exception.
     */
    protected void onException(Exception exception) {
    }

    /**
     * @return the identifier of the task, unique in the process
     */
    public long getId() {
        return _id;
    }

    /**
     * @return the context of the application
     */
    public Context getContext() {
        return _context;
    }

    /**
     * @return what the notification area shows for the task, may be null
     */
    public TaskInfo getTaskInfo() {
        return _taskInfo;
    }

    /**
     * @param notifView shows the task in the notification area, may be null for no notification
     */
    public void setTasksManagerNotifView(TasksManagerNotifView notifView) {
        _notifView = notifView;
    }

    /**
     * Shows the progress of the task in its notification.
     *
     * @param percent from 0 to 100, or negative when unknown
     */
    public void setNotificationProgress(int percent) {
        TasksManagerNotifView notifView = _notifView;
        if (notifView != null && _parent == null) {
            notifView.onTaskProgress(this, percent);
        }
    }

    /**
     * @return the outermost task that runs this one in line, or this task when it runs on its own
     */
    public Task<?, ?, ?> head() {
        Task<?, ?, ?> head = this;
        while (head._parent != null) {
            head = head._parent;
        }
        return head;
    }

    /**
     * Cancels the task: {@link #isCancelled()} turns true, the work is told to stop (and the
     * worker thread interrupted if asked), then {@link #onCancelled} runs.
     *
     * @param mayInterruptIfRunning whether the worker thread is interrupted
     * @return false if the task was already cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        Future<?> future;
        synchronized (this) {
            if (_cancelled) {
                return false;
            }
            _cancelled = true;
            future = _future;
        }
        if (future != null && mayInterruptIfRunning) {
            future.cancel(true);
            if (_started.compareAndSet(false, true)) {
                finish(null, null);
            }
        }
        return true;
    }

    /**
     * @return true once this task, or the task that runs it in line, was cancelled
     */
    public boolean isCancelled() {
        Task<?, ?, ?> parent = _parent;
        return _cancelled || (parent != null && parent.isCancelled());
    }

    /**
     * Runs the task with no parameter.
     */
    public void submit() {
        submit(null);
    }

    /**
     * Runs the task on a worker thread; it is listed by the {@link TasksManagerProxy} until it
     * ends. A task runs only once.
     *
     * @param params the parameter handed to {@link #doInBackground}, may be null
     */
    public synchronized void submit(Params params) {
        if (_future != null) {
            throw new IllegalStateException("The task has already been submitted");
        }
        _params = params;
        TasksManagerProxy.getInstance(_context).register(this);
        final TasksManagerNotifView notifView = _notifView;
        if (notifView != null) {
            notifView.onTaskStarted(this);
        }
        _future = sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (!_started.compareAndSet(false, true)) {
                    return;
                }
                Result result = null;
                Exception exception = null;
                try {
                    if (!isCancelled()) {
                        result = doInBackground(_params);
                    }
                } catch (CancellationException e) {
                    // the work stopped because the task was cancelled
                } catch (InterruptedException e) {
                    // the work stopped because the task was cancelled
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Task " + _id + " failed", e);
                    exception = e;
                }
                finish(result, exception);
            }
        });
    }

    /**
     * Runs this task in line, on the calling thread, as a part of another task: the result is
     * returned, an exception is thrown again, and {@link #onPostExecute}, {@link #onCancelled} or
     * {@link #onException} is posted to the main thread. This task is cancelled with its parent
     * and {@link #head()} returns the parent's head. The work gets a null parameter.
     *
     * @param parent the task running this one, may be null
     * @return the result of the work, or null when cancelled
     * @throws Exception when the work fails
     */
    public Result runInline(Task<?, ?, ?> parent) throws Exception {
        _parent = parent;
        TasksManagerProxy.getInstance(_context).register(this);
        Result result = null;
        Exception exception = null;
        try {
            if (!isCancelled()) {
                result = doInBackground(null);
            }
            return result;
        } catch (Exception e) {
            exception = e;
            throw e;
        } finally {
            finish(result, exception);
        }
    }

    private void finish(final Result result, final Exception exception) {
        TasksManagerProxy.getInstance(_context).unregister(this);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                TasksManagerNotifView notifView = _parent == null ? _notifView : null;
                if (isCancelled()) {
                    if (notifView != null) {
                        notifView.onTaskCancelled(Task.this);
                    }
                    onCancelled();
                } else if (exception != null) {
                    if (notifView != null) {
                        notifView.onTaskException(Task.this, exception);
                    }
                    onException(exception);
                } else {
                    if (notifView != null) {
                        notifView.onTaskCompleted(Task.this);
                    }
                    onPostExecute(result);
                }
            }
        });
    }
}
