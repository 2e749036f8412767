/*
 * Runs a StoppableRunnable in a thread and keeps a reference to it so the thread can be stopped
 * cooperatively. stopAndWait sets the runnable's stopped flag, interrupts the thread, then polls
 * until it dies or the wait expires.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.util.concurrent.TimeUnit;

public class StoppableThread extends Thread {

    private static final int POLLING_DELAY_MS = 30;
    private static final int WAIT_TIMEOUT = 30000;

    private static final ELogger LOG = ELoggerFactory.getLogger(StoppableThread.class);

    private final StoppableRunnable runnable;

    public StoppableThread(StoppableRunnable runnable) {
        super(runnable);
        this.runnable = runnable;
    }

    public StoppableThread(StoppableRunnable runnable, String name) {
        super(runnable, name);
        this.runnable = runnable;
    }

    /**
     * Tells the thread to stop, waits until it has stopped (or a timeout has been reached).
     */
    public void stopAndWait() {
        runnable.setStopped(true);
        interrupt();
        // The loop polls every 30 ms for up to about 30 seconds, so a runnable that ignores both
        // the flag and the interrupt delays the caller only that long.
        long waitUntil = System.currentTimeMillis() + WAIT_TIMEOUT;
        while (isAlive() && System.currentTimeMillis() <= waitUntil) {
            ThreadUtils.sleepInterruptibly(POLLING_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        if (isAlive()) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Timeout waiting for thread " + getName() + " to stop; giving up.");
            interrupt();
        }
    }

    protected final StoppableRunnable getRunnable() {
        return runnable;
    }
}
