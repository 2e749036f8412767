/*
 * Singleton SecureRandom whose random-value methods each count a use before delegating to
 * SecureRandom. The first use forces self-seeding; after that, every 50,000th counted use starts a
 * daemon thread that adds 20 freshly generated seed bytes to the generator while callers carry on.
 * Explicit setSeed calls restart the count.
 */
package com.taldezo.iam.security.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Thread safe {@link SecureRandom} that is seeded on first use and internally re-seeded every 50.000 calls, asynchronously and lock free.
 * <p>
 * The methods {@link SeededSecureRandom#setSeed(byte[])} and {@link SeededSecureRandom#setSeed(long)} (for non-zero seeds) reset the usage
 * counter.
 */
@ThreadSafe
public class SeededSecureRandom extends SecureRandom {

    private static final SeededSecureRandom INSTANCE = new SeededSecureRandom();

    /**
     * -1 means never used; otherwise it holds the number of the next use since the last seeding,
     * starting at 1.
     */
    private final AtomicInteger usageCounter = new AtomicInteger(-1);

    public static SeededSecureRandom getInstance() {
        return INSTANCE;
    }

    @Override
    public void nextBytes(byte[] bytes) {
        checkSeed();
        super.nextBytes(bytes);
    }

    @Override
    public boolean nextBoolean() {
        checkSeed();
        return super.nextBoolean();
    }

    @Override
    public double nextDouble() {
        checkSeed();
        return super.nextDouble();
    }

    @Override
    public float nextFloat() {
        checkSeed();
        return super.nextFloat();
    }

    @Override
    public int nextInt() {
        checkSeed();
        return super.nextInt();
    }

    @Override
    public int nextInt(int n) {
        checkSeed();
        return super.nextInt(n);
    }

    @Override
    public long nextLong() {
        checkSeed();
        return super.nextLong();
    }

    @Override
    public double nextGaussian() {
        checkSeed();
        return super.nextGaussian();
    }

    private void checkSeed() {
        int count = usageCounter.getAndIncrement();
        if (count == -1) {
            // first use: force the initial self-seeding
            super.nextBytes(new byte[20]);
            usageCounter.set(1);
        } else if (count % 50000 == 0) {
            internalReseed();
        }
    }

    private void internalReseed() {
        usageCounter.set(1);
        // super.setSeed targets SecureRandom's method, so the seeding thread does not reset the
        // counter again, and generating the seed off the caller's thread keeps callers from
        // waiting on it.
        Thread reseedThread = new Thread(() -> super.setSeed(generateSeed(20)), "SeededSecureRandom Reseed");
        reseedThread.setDaemon(true);
        reseedThread.start();
    }

    @Override
    public void setSeed(byte[] seed) {
        super.setSeed(seed);
        usageCounter.set(1);
    }

    @Override
    public void setSeed(long seed) {
        super.setSeed(seed);
        // SecureRandom's construction passes a zero seed through setSeed(long) before usageCounter
        // is assigned, so a zero seed leaves the counter alone.
        if (seed != 0) {
            usageCounter.set(1);
        }
    }

    @SuppressFBWarnings(justification = "generated code")
    private SeededSecureRandom() {
        super();
    }

}
