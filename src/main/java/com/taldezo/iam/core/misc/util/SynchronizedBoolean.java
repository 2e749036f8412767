package com.taldezo.iam.core.misc.util;

/**
 * Holds a boolean value which can be safely accessed by multiple threads.
 */
public class SynchronizedBoolean {

    /**
     * Guarded by this instance's monitor; every read and write goes through the synchronized
     * accessors.
     */
    private boolean value;


    public SynchronizedBoolean() {
        this(false);
    }


    public SynchronizedBoolean(boolean initialValue) {
        this.value = initialValue;
    }


    public synchronized boolean getValue() {
        return value;
    }


    public synchronized void setValue(boolean value) {
        this.value = value;
    }

}
