package com.zenvetec.mdscan;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * One background thread for the document syncs. cancelAll drops the tasks still waiting in the
 * queue; a task already running finishes.
 */
public class TaskExecutor {

    private static TaskExecutor instance;
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    public static synchronized TaskExecutor getInstance() {
        if (instance == null)
            instance = new TaskExecutor();
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void cancelAll() {
        executor.getQueue().clear();
    }
}
