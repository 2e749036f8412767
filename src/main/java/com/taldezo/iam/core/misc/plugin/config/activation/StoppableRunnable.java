/*
 * Abstract runnable whose subclasses poll isStopped() in their run loop while another thread sets
 * the flag through setStopped.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

/**
 * A runnable with a stop flag: its run loop ends once {@link #isStopped()} returns true. Set by
 * {@link StoppableThread#stopAndWait()}.
 */
public abstract class StoppableRunnable implements Runnable {

    // volatile, since it is set by another thread than the one that runs this runnable
    private volatile boolean stopped;

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Only writes the flag; it does not interrupt the thread, so the loop ends at its next check.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
