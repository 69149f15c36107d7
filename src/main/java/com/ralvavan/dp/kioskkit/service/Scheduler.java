package com.ralvavan.dp.kioskkit.service;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.utils.cache.CacheRequestTimer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the retrieve requests of a service: for one task id, the database read and/or the web
 * service call that the flags of {@link Callback} ask for, with the callers of the same task id
 * merged into one run.
 * <p>
 * A run starts on a worker thread. The database step is served from the queries cache when it
 * holds the task's last result; otherwise {@link Job#runDB(int)} reads it. The web service step
 * follows the database step when both are asked for, and is skipped when a request for the task
 * succeeded less than {@link CacheRequestTimer#DEFAULT_VALIDITY_MS} ago and the database step
 * runs, unless FLAG_OPTION_FORCE_WEBSERVICE is set. FLAG_OPTION_IGNORE_OUTDATED_CACHE skips the
 * database step when the web service step is due. Results are given to every waiting callback
 * on the thread that produced them (the worker, or the thread of the job's listener), never
 * through the caller's looper, so a caller may block while it waits.
 *
 * @param <CB> the callback type of the callers
 * @param <R> the result type
 */
public class Scheduler<CB, R> {

    /**
     * The queries cache keeps the results of at most this many task ids.
     */
    private static final int QUERIES_CACHE_SIZE = 50;

    /**
     * A run that has not finished after this time no longer takes new callers.
     */
    private static final long RUN_TIMEOUT_MS = 2 * 60 * 1000;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger _count = new AtomicInteger();

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "KioskKitScheduler-" + _count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Object _lock = new Object();

    /**
     * Runs in progress, by task id.
     */
    private final Map<String, Run> _runs = new LinkedHashMap<String, Run>();

    /**
     * Last result of each task id.
     */
    private final Map<String, CachedResult<R>> _queriesCache = new LinkedHashMap<String, CachedResult<R>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedResult<R>> eldest) {
            return size() > QUERIES_CACHE_SIZE;
        }
    };

    /**
     * Time of the last successful web service request of each task id.
     */
    private final CacheRequestTimer<String> _requestsCache = new CacheRequestTimer<String>();

    public Scheduler() {
    }

    /**
     * Runs the job for the task id with the given flags, or, when a run of that task id is in
     * progress, adds the callback to it (the new job is then dropped).
     */
    public void schedule(@NonNull String taskId, int inputFlags, @NonNull Job job, @NonNull CB callback) {
        final Run run;
        synchronized (_lock) {
            Run current = _runs.get(taskId);
            if (current != null && System.currentTimeMillis() - current._startTime < RUN_TIMEOUT_MS) {
                current._callbacks.add(callback);
                return;
            }
            run = new Run(taskId, job);
            run._callbacks.add(callback);
            job._run = run;
            _runs.put(taskId, run);
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                start(run);
            }
        });
    }

    /**
     * Forgets the cached results and the request times.
     */
    public void clearCache() {
        clearQueriesCache();
        clearRequestsCache();
    }

    /**
     * Forgets the cached results, so the next runs read the database again.
     */
    public void clearQueriesCache() {
        synchronized (_lock) {
            _queriesCache.clear();
        }
    }

    /**
     * Forgets the request times, so the next runs call the web service again.
     */
    public void clearRequestsCache() {
        _requestsCache.clear();
    }

    private void start(Run run) {
        Job job = run._job;
        int flags = job._flags;
        boolean requestUpToDate = _requestsCache.isUpToDate(run._taskId);
        boolean database = (flags & Callback.FLAG_CACHE) != 0 && (flags & Callback.FLAG_OPTION_IGNORE_DATABASE) == 0;
        boolean webService = (flags & Callback.FLAG_WEBSERVICE) != 0;

        if (webService && database && requestUpToDate && (flags & Callback.FLAG_OPTION_FORCE_WEBSERVICE) == 0) {
            webService = false;
        }
        if (database && webService && !requestUpToDate && (flags & Callback.FLAG_OPTION_IGNORE_OUTDATED_CACHE) != 0) {
            database = false;
        }
        run._webServicePending = webService;

        if (database) {
            int databaseFlags = Callback.FLAG_CACHE | (webService ? Callback.FLAG_MORE_CALLS : 0);
            CachedResult<R> cached;
            synchronized (_lock) {
                cached = _queriesCache.get(run._taskId);
            }
            if (cached != null && !(cached._result == null && (flags & Callback.FLAG_OPTION_IGNORE_NULL_CACHE) != 0)) {
                notifyRun(run, cached._result, databaseFlags | cached._extraFlags, ConnectionError.NO_ERROR);
            } else {
                try {
                    job.runDB(databaseFlags);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    job.cacheAndNotify(null, databaseFlags, new ConnectionError(ConnectionError.ConnectionErrorType.DBError, String.valueOf(e)));
                }
            }
        } else if (webService) {
            runWebService(run);
        } else {
            run._webServicePending = false;
            notifyRun(run, null, 0, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "No database or web service flag"));
        }
    }

    private void runWebService(Run run) {
        try {
            run._job.runWS(Callback.FLAG_WEBSERVICE);
        } catch (RuntimeException e) {
            e.printStackTrace();
            run._job.cacheAndNotify(null, Callback.FLAG_WEBSERVICE, new ConnectionError(ConnectionError.ConnectionErrorType.ActionFailedError, String.valueOf(e)));
        }
    }

    /**
     * Gives a result to every callback of the run, then goes on with the web service step or
     * ends the run.
     */
    private void notifyRun(final Run run, R result, int flags, ConnectionError error) {
        boolean fromWebService = (flags & Callback.FLAG_WEBSERVICE) != 0;
        boolean continueWithWebService;
        synchronized (run) {
            if (run._finished || (!fromWebService && run._databaseDone)) {
                return;
            }
            if (fromWebService) {
                run._finished = true;
            } else {
                run._databaseDone = true;
                run._finished = !run._webServicePending;
            }
            continueWithWebService = !run._finished;
        }
        if (!continueWithWebService) {
            synchronized (_lock) {
                if (_runs.get(run._taskId) == run) {
                    _runs.remove(run._taskId);
                }
            }
        }

        @NonNull ConnectionError notifiedError = error != null ? error : ConnectionError.NO_ERROR;
        for (CB callback : run._callbacks) {
            try {
                run._job.notifyCB(callback, result, flags, notifiedError);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (continueWithWebService) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runWebService(run);
                }
            });
        }
    }

    private void cacheResult(String taskId, R result, int flags, ConnectionError error) {
        if (error == null || error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            synchronized (_lock) {
                _queriesCache.put(taskId, new CachedResult<R>(result, flags & Callback.FLAG_MORE_TO_LOAD));
            }
            if ((flags & Callback.FLAG_WEBSERVICE) != 0) {
                _requestsCache.add(taskId);
            }
        }
    }

    /**
     * The work of one task: reading the database, calling the web service and giving a result to
     * a callback. Both run steps end with {@link #cacheAndNotify}.
     */
    public abstract class Job {

        private final String _taskId;
        private final int _flags;
        private Run _run;

        public Job(String taskId, int flags) {
            _taskId = taskId;
            _flags = flags;
        }

        /**
         * Reads the result from the database, then calls cacheAndNotify with flagsToNotify.
         */
        public abstract void runDB(int flagsToNotify);

        /**
         * Asks the web service for the result, then calls cacheAndNotify with flagsToNotify.
         */
        public abstract void runWS(int flagsToNotify);

        /**
         * Gives the result to one callback.
         */
        public abstract void notifyCB(CB cb, R result, int flags, @NonNull ConnectionError error);

        /**
         * Keeps a successful result for the task id and gives it to every callback waiting on
         * the run. It may be called from any thread.
         *
         * @param flags the flags given to runDB or runWS, plus FLAG_MORE_TO_LOAD when more can be
         *              loaded
         */
        public void cacheAndNotify(R result, int flags, ConnectionError error) {
            cacheResult(_taskId, result, flags, error);
            if (_run != null) {
                notifyRun(_run, result, flags, error);
            }
        }
    }

    /**
     * A job in progress with the callbacks waiting on it.
     */
    private class Run {

        private final String _taskId;
        private final Job _job;
        private final long _startTime = System.currentTimeMillis();
        private final List<CB> _callbacks = new CopyOnWriteArrayList<CB>();
        private boolean _webServicePending;
        private boolean _databaseDone;
        private boolean _finished;

        Run(String taskId, Job job) {
            _taskId = taskId;
            _job = job;
        }
    }

    private static class CachedResult<R> {

        private final R _result;
        private final int _extraFlags;

        CachedResult(R result, int extraFlags) {
            _result = result;
            _extraFlags = extraFlags;
        }
    }
}
