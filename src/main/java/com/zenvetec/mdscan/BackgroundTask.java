/*
 * Runs a subclass's runInBackground on a pool thread and delivers progress and the result through
 * a Handler on the main looper or on a supplied one. executeOnExecutor moves a pending task to
 * running, calls onPreExecute on the caller's thread, stores the arguments in the worker and hands
 * the FutureTask to an executor. execute2 goes through the serial executor, which feeds one task
 * at a time to the shared pool. The worker posts its own result, and the FutureTask's done hook
 * posts only when the worker never started, so each instance delivers one result from its single
 * execution.
 */
package com.zenvetec.mdscan;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "MyAsyncTask #" + counter.getAndIncrement());
        }
    };
    /**
     * Reached when all 20 threads of threadPoolExecutor are busy, because its SynchronousQueue
     * holds nothing. The task then goes to a backup pool of 5 threads with an unbounded queue,
     * built on first use; its idle core threads also time out after 3 seconds.
     */
    private static final RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            Log.w("AsyncTask", "Exceeded ThreadPoolExecutor pool size");
            synchronized (this) {
                if (workerPool == null) {
                    poolQueue = new LinkedBlockingQueue();
                    workerPool = new ThreadPoolExecutor(5, 5, 3L, TimeUnit.SECONDS, poolQueue, BackgroundTask.threadFactory);
                    workerPool.allowCoreThreadTimeOut(true);
                }
            }
            workerPool.execute(r);
        }
    };
    /**
     * Starts with one core thread and grows to 20. The SynchronousQueue hands each task straight
     * to a thread, so a 21st concurrent task goes to rejectionHandler, which the static block
     * installs.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(1, 20, 3L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    private static volatile Executor defaultExecutor;
    private static MainHandler mainHandler;
    private static ThreadPoolExecutor workerPool;
    private static LinkedBlockingQueue poolQueue;
    public static final Executor serialExecutor = new SerialExecutor();
    private volatile Status status;
    private final Handler handler;
    private final FutureTask future;
    private final WorkerCallable worker;
    private final AtomicBoolean cancelled;
    /**
     * Set by the worker as soon as it runs; the done hook reads it to decide whether a result
     * still needs posting.
     */
    private final AtomicBoolean taskStarted;

    public BackgroundTask() {
        this((Looper) null);
    }

    public BackgroundTask(Looper callbackLooper) {
        this.status = Status.PENDING;
        this.cancelled = new AtomicBoolean();
        this.taskStarted = new AtomicBoolean();
        // A null looper and the main looper both share one main-thread handler created on first
        // use; any other looper gets its own handler, so callbacks run on that looper's thread.
        this.handler = callbackLooper != null && callbackLooper != Looper.getMainLooper() ? new MainHandler(callbackLooper) : getMainHandler();
        this.worker = new WorkerCallable() {
            public Object call() {
                BackgroundTask.this.taskStarted.set(true);
                Object result = null;
                try {
                    Process.setThreadPriority(10);
                    result = BackgroundTask.this.runInBackground((Params[]) this.arguments);
                    Binder.flushPendingCommands();
                } catch (Throwable failure) {
                    // On any failure the task is marked cancelled, so finish routes to
                    // onCancelledWithResult. The result reached so far (null if runInBackground
                    // threw) is still posted, and the rethrown throwable reaches the FutureTask as
                    // an ExecutionException.
                    try {
                        BackgroundTask.this.cancelled.set(true);
                        throw failure;
                    } finally {
                        BackgroundTask.this.postResult(result);
                    }
                }

                BackgroundTask.this.postResult(result);
                return result;
            }
        };
        this.future = new FutureTask(this.worker) {
            protected void done() {
                try {
                    // get() returns at once because done runs after completion; the post is
                    // skipped whenever the worker started, since the worker has already posted.
                    BackgroundTask.this.postResultIfNotCancelled(this.get());
                } catch (InterruptedException interrupted) {
                    Log.w("AsyncTask", interrupted);
                } catch (ExecutionException executionFailure) {
                    // A worker failure is rethrown on the executor thread; its result was already
                    // posted from the worker.
                    throw new RuntimeException("An error occurred while executing doInBackground()", executionFailure.getCause());
                } catch (CancellationException cancellation) {
                    // A cancel that lands before the worker ran ends here, and null is posted so
                    // finish still calls onCancelledWithResult.
                    BackgroundTask.this.postResultIfNotCancelled((Object) null);
                }

            }
        };
    }

    protected abstract Result runInBackground(Params... params);

    protected void onCancelledWithResult(Object result) {
        this.onCancelled();
    }

    protected void onCancelled() {
    }

    protected void onPreExecute() {
    }

    protected abstract void onPostExecute(Result res);

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs on the handler's thread for message code 1. The cancelled flag, set by cancel or by a
     * worker failure, picks the callback, and status becomes FINISHED only after that callback
     * returns.
     */
    private void finish(Object result) {
        if (this.isCancelled()) {
            this.onCancelledWithResult(result);
        } else {
            this.onPostExecute((Result) result);
        }

        this.status = Status.FINISHED;
    }

    private Handler getHandler() {
        return this.handler;
    }

    private static Handler getMainHandler() {
        synchronized (BackgroundTask.class) {
            if (mainHandler == null) {
                mainHandler = new MainHandler(Looper.getMainLooper());
            }

            return mainHandler;
        }
    }

    private Object postResult(Object result) {
        // Message code 1 makes MainHandler call finish; the single result becomes params[0], even
        // when it is null.
        this.getHandler().obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
        return result;
    }

    /**
     * Posts only if the worker never set taskStarted, so a result is delivered once whether or not
     * the worker ran.
     */
    private void postResultIfNotCancelled(Object result) {
        if (!this.taskStarted.get()) {
            this.postResult(result);
        }
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled, so finish and publishProgress see it
        // even when a running worker is not interrupted.
        this.cancelled.set(true);
        return this.future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    @SafeVarargs
    public final BackgroundTask execute2(Params... params) {
        return this.executeOnExecutor(defaultExecutor, params);
    }

    public final BackgroundTask executeOnExecutor(Executor exec, Object... params) {
        // Ordinals follow Status: 0 (PENDING) falls to default, while 1 (RUNNING) and 2 (FINISHED)
        // throw, so a second call on the same instance always fails.
        switch (this.status.ordinal()) {
            case 1:
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            case 2:
                throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            default:
                this.status = Status.RUNNING;
                this.onPreExecute();
                this.worker.arguments = params;
                exec.execute(this.future);
                return this;
        }
    }

    protected final void publishProgress(Progress... values) {
        // Progress published after a cancel is dropped; otherwise message code 2 carries the
        // values array to onProgressUpdate on the handler's thread.
        if (!this.isCancelled()) {
            this.getHandler().obtainMessage(2, new TaskMessage(this, values)).sendToTarget();
        }

    }

    static {
        ((ThreadPoolExecutor) threadPoolExecutor).setRejectedExecutionHandler(rejectionHandler);
        defaultExecutor = serialExecutor;
    }

    /**
     * Queues tasks and runs them one after another on threadPoolExecutor. Each wrapper calls
     * scheduleNext when its task ends, even by throwing, and active is null only while nothing is
     * running.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque tasks;
        Runnable active;

        private SerialExecutor() {
            this.tasks = new ArrayDeque();
        }

        protected synchronized void scheduleNext() {
            if ((this.active = (Runnable) this.tasks.poll()) != null) {
                BackgroundTask.threadPoolExecutor.execute(this.active);
            }

        }

        public synchronized void execute(final Runnable r) {
            this.tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        SerialExecutor.this.scheduleNext();
                    }

                }
            });
            // Only an idle executor starts the chain; otherwise the running wrapper picks this
            // task up when it finishes.
            if (this.active == null) {
                this.scheduleNext();
            }

        }
    }

    private abstract static class WorkerCallable implements Callable {
        Object[] arguments;

        private WorkerCallable() {
        }
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED;
    }

    private static class TaskMessage {
        final BackgroundTask task;
        final Object[] params;

        TaskMessage(BackgroundTask task, Object... params) {
            this.task = task;
            this.params = params;
        }
    }

    private static class MainHandler extends Handler {
        public MainHandler(Looper mainLooper) {
            super(mainLooper);
        }

        public void handleMessage(Message msg) {
            TaskMessage result = (TaskMessage) msg.obj;
            switch (msg.what) {
                case 1:
                    result.task.finish(result.params[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.params);
            }

        }
    }
}
