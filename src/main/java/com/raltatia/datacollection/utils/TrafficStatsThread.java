/*
 * Polls the bytes received by this app's own UID on a background thread and reports to a listener
 * how much that count has grown since the thread started. It reports once per sleep interval until
 * a time budget, measured in summed sleep intervals, runs out or until running is cleared from
 * outside.
 */
package com.raltatia.datacollection.utils;

import android.net.TrafficStats;

public class TrafficStatsThread extends Thread {
    public interface OnTrafficStatsUpdate {
        void onBytesReceived(long rxBytes);

        void onFinished();
    }

    private long sleepInterval = 30;
    private long durationLimit = 100000;
    private OnTrafficStatsUpdate listener = null;
    /**
     * Volatile so another thread can set it to false to stop polling; stopping this way skips
     * onFinished.
     */
    public volatile boolean running = true;

    public TrafficStatsThread(OnTrafficStatsUpdate listener, long durationLimit) {
        this.setName("TRAFFIC-STAT-THREAD");
        this.listener = listener;
        this.durationLimit = durationLimit;
    }

    @Override
    public void run() {
        // Every loop pass calls the listener, so without one the loop is skipped entirely.
        if (listener == null) {
            running = false;
        }

        int uid = android.os.Process.myUid();
        long startingRx = TrafficStats.getUidRxBytes(uid);
        long updatedRx = 0;

        long durationCounter = 0;

        while (running == true) {
            // The value is relative to the first reading, so the first update is usually 0.
            updatedRx = TrafficStats.getUidRxBytes(uid) - startingRx;

            // Publish progress
            listener.onBytesReceived(updatedRx);

            // Sleep its interval
            try {
                sleep(sleepInterval);
            } catch (InterruptedException e) {
            }

            // Calculate new time
            durationCounter += sleepInterval;

            // Break out if we are over the limit
            if (durationCounter >= durationLimit) {
                listener.onFinished();
                running = false;
            }
        }
    }
}
