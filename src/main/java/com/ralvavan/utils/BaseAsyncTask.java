package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A background task in the manner of AsyncTask: {@link #doInBackground} runs on a worker thread
 * of a shared pool that grows as needed (a task may wait for another one without blocking it),
 * then {@link #onPostExecute} runs on the main thread.
 *
 * @param <Params> the parameters of the work
 * @param <Progress> the progress values (none are sent)
 * @param <Result> the result of the work
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private static Handler sMainHandler;

    private FutureTask<Result> _future;

    /**
     * Creates a task; it runs once {@link #submit()} or {@link #execute} is called.
     */
    public BaseAsyncTask() {
    }

    /**
     * The work done on a worker thread.
     *
     * @param params the parameters given to {@link #execute}, null with {@link #submit()}
     * @return the result handed to {@link #onPostExecute}
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Called on the main thread with the result, once the work is done.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs the task with no parameters.
     */
    public void submit() {
        // A generic empty varargs array would be an Object[], which the subclass's doInBackground(Void...) can't take.
        execute((Params[]) null);
    }

    /**
     * Runs the task with the given parameters. A task runs only once.
     *
     * @return this task
     */
    @SafeVarargs
    public final synchronized BaseAsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (_future != null) {
            throw new IllegalStateException("The task has already been executed");
        }
        _future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                final Result result = doInBackground(params);
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
                return result;
            }
        });
        sExecutor.execute(_future);
        return this;
    }

    /**
     * Waits for the work to end and returns its result.
     *
     * @throws InterruptedException if the waiting thread was interrupted
     * @throws ExecutionException if the work threw an exception
     */
    public Result get() throws InterruptedException, ExecutionException {
        FutureTask<Result> future;
        synchronized (this) {
            future = _future;
        }
        if (future == null) {
            throw new IllegalStateException("The task has not been executed");
        }
        return future.get();
    }

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
