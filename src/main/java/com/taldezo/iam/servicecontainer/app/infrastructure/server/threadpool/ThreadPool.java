/*
 * Runs StoppableTasks on a bounded pool of daemon WorkerThreads. executeTask takes the most
 * recently returned idle thread, or creates one while fewer than maxProcessors exist, gives it the
 * task info, then either starts it or wakes it. Workers hand themselves back through
 * putBackInSleepersList, which wakes one caller waiting for a thread. The sleeper list,
 * totalNumberOfThreads and doNotStartThreads are guarded by listLock. stopAllThreads blocks new
 * work and then stops idle threads as they return.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.server.threadpool;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.common.domain.service.session.IdentityStringGenerator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.StoppableTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    static final ELogger LOG = ELoggerFactory.getLogger(ThreadPool.class);

    /**
     * Upper bound on totalNumberOfThreads that getThread enforces before it creates a thread.
     */
    private final int maxProcessors;

    /**
     * Counts every thread the pool has made, whether sleeping or working, and whether started or
     * not; it is read and changed only under listLock.
     */
    private int totalNumberOfThreads;

    /**
     * Idle threads, used as a stack: new and returned threads are added at the end and taken from
     * the end.
     */
    private final List<WorkerThread> sleepingThreads;

    private final Object listLock = new Object();

    /**
     * Set once by stopAllThreads; it stops getThread from creating threads and ends its wait loop.
     */
    private boolean doNotStartThreads;

    public ThreadPool(int maxProcessors) {
        this.maxProcessors = maxProcessors;
        // The extra 100 is only initial capacity for the list, not a limit on its size.
        this.sleepingThreads = new ArrayList<>(this.maxProcessors + 100);
    }

    /**
     * The threads made here are not started; each starts when executeTask first hands it a task,
     * because it is not yet alive then.
     */
    public void start(int minProcessors) {
        LOG.info(LogTypes.SERVER_INFO_SYS, "Starting " + minProcessors + " threads.");

        for (int i = 0; i < minProcessors; i++) {
            WorkerThread thread = new WorkerThread(this);
            addSleepingThread(thread);
        }
    }

    public int getNumberOfSleepingThreads() {
        synchronized (listLock) {
            return this.sleepingThreads.size();
        }
    }

    public int getNumberOfWorkingThreads() {
        synchronized (listLock) {
            // Working threads are derived, not tracked: with 5 threads and 2 sleeping this returns
            // 3.
            return this.totalNumberOfThreads - this.sleepingThreads.size();
        }
    }

    public int getNumberOfThreads() {
        synchronized (listLock) {
            return this.totalNumberOfThreads;
        }
    }

    private void addSleepingThread(WorkerThread t) {
        synchronized (listLock) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding thread " + t.getName() + " to set of sleeping threads.");
            }
            this.sleepingThreads.add(t);
            this.totalNumberOfThreads++;
        }
    }

    /**
     * With block false this returns null when the limit is reached; with block true it waits for a
     * returned thread and returns null only once stopAllThreads has set doNotStartThreads.
     */
    private WorkerThread getThread(boolean block) {
        WorkerThread wt = null;

        synchronized (listLock) {
            if (!this.sleepingThreads.isEmpty()) {
                wt = this.sleepingThreads.removeLast();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("got sleeping thread " + wt.getName() + " from thread pool");
                }

                if (wt != null) {
                    return wt;
                }
            }
        }

        // if we're using all threads in thread pool, we wait until one has
        // finished.
        synchronized (listLock) {
            // The lock was released between the two blocks, so the list may have changed in
            // between. For example, with maxProcessors 4 and all 4 threads working, a non-blocking
            // call gets null and executeTask returns false.
            if (this.totalNumberOfThreads >= this.maxProcessors || doNotStartThreads) {
                LOG.warn(
                        LogTypes.SERVER_INFO_SYS,
                        "Could not create new processor thread, because Connector.maxProcessors limit is reached. If this happens frequently, increase this value."
                );

                if (!block) {
                    return null;
                }

                // Each pass waits for a notify from putBackInSleepersList,
                // handleUnexpectedThreadDeath or stopAllThreads. If the list is still empty it
                // waits again; once stopping has begun it leaves the loop with wt still null.
                while (!doNotStartThreads) {
                    try {
                        listLock.wait();
                    } catch (InterruptedException e) {
                    }
                    if (!this.sleepingThreads.isEmpty()) {
                        wt = this.sleepingThreads.removeLast();

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("got sleeping thread " + wt.getName() + " from thread pool");
                        }

                        if (wt != null) {
                            return wt;
                        }
                    }
                }

                return wt;
            }

            // The count goes up as soon as the thread is created, before it is started, so
            // concurrent callers cannot pass the limit. The thread goes straight to the caller and
            // is not put in the list.
            wt = new WorkerThread(this);
            this.totalNumberOfThreads++;

            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "created new thread " + wt.getName() + ". " + this.totalNumberOfThreads + " threads exist now."
                );
            }

            return wt;
        }
    }

    @SuppressFBWarnings("NO_NOTIFY_NOT_NOTIFYALL")
    void putBackInSleepersList(WorkerThread wt) {
        synchronized (listLock) {
            this.sleepingThreads.add(wt);
            if (LOG.isDebugEnabled()) {
                LOG.debug("putting thread " + wt.getName() + " back to sleepers list");
            }
            // One notify is enough because exactly one thread was just added.
            listLock.notify();
        }
    }

    /**
     * Returns false only when getThread gives no thread; each task gets two fresh identity
     * strings, used by the worker as GSID and REQUEST_ID.
     */
    public boolean executeTask(StoppableTask worker, boolean block, String taskName) {
        WorkerThread wt = getThread(block);
        if (null == wt) {
            return false;
        }

        wt.setTaskInfo(
                worker,
                taskName,
                IdentityStringGenerator.generateIdentityString(),
                IdentityStringGenerator.generateIdentityString()
        );

        if (LOG.isDebugEnabled()) {
            LOG.debug("execute: got thread " + wt.getName() + " to handle worker " + worker.getThreadName());
        }

        // The task fields are set before the thread is started or woken, so run sees the new task.
        synchronized (wt) {
            if (wt.isAlive()) {
                wt.wakeup();
            } else {
                wt.start();
            }
        }

        return true;
    }

    public void stopAllThreads() {
        LOG.info("Stopping all threads of thread-pool ...");

        int threadsLeft = 0;
        synchronized (listLock) {
            // notifyAll releases every caller blocked in getThread so they return null instead of
            // waiting on.
            doNotStartThreads = true;
            listLock.notifyAll();
            threadsLeft = this.totalNumberOfThreads;
        }

        // Working threads are not stopped directly; each is stopped on a later pass after it
        // returns to the sleeper list. The loop checks every 100 ms until the count reaches zero.
        while (threadsLeft > 0) {
            synchronized (listLock) {
                while (!this.sleepingThreads.isEmpty()) {
                    WorkerThread wt = this.sleepingThreads.removeLast();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("stopping thread " + wt.getName());
                    }
                    wt.setStopped();
                    this.totalNumberOfThreads--;
                }

                threadsLeft = this.totalNumberOfThreads;
            }
            if (threadsLeft > 0) {
                // wait for all thread to come back
                ThreadUtils.sleepInterruptibly(100L, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Called by a worker when its run method ends normally.
     */
    void threadDies() {
        synchronized (listLock) {
            totalNumberOfThreads--;
        }
    }

    @SuppressFBWarnings("NO_NOTIFY_NOT_NOTIFYALL")
    void handleUnexpectedThreadDeath() {
        synchronized (listLock) {
            // while task was running the thread had died. this is not
            // expected and thus we need to handle it.
            // create a new thread and put it into the sleepers list.
            // NOTE: we don't have to add 1 to totalNumbers, because
            // the thread didn't had processed the threadDies() method
            // yet and thus totalNumbers was not decreased. we just
            // have to count 1 back up. it's like recycling a thread
            // (only for unexpected errors, otherwise they just die
            // silently).
            WorkerThread wt = new WorkerThread(this);
            this.sleepingThreads.add(wt);

            // The new thread is not started; executeTask starts it when it is handed out, and this
            // notify lets one waiting caller take it.
            listLock.notify();
        }

        LOG.info(LogTypes.SERVER_INFO_SYS, "Created new thread because a thread died unexpectedly");
    }

}
