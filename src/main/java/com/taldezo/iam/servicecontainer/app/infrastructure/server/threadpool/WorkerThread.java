/*
 * Defines the pool's daemon thread that runs one handed-over task at a time, then sleeps on its
 * own semaphore until woken. Each run of the loop fills the log context, executes the task,
 * returns the thread to the pool and waits for wakeup or an interrupt. When the loop ends it
 * reports a normal end through threadDies, or through handleUnexpectedThreadDeath if a Throwable
 * escaped.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.server.threadpool;

import com.taldezo.iam.core.misc.util.IamLogUtil;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.StoppableTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class WorkerThread extends Thread {

    /**
     * Set from the pool's thread by setStopped and read by the run loop after each wake.
     */
    private boolean stopped;

    private StoppableTask task;

    private String taskName;

    private String sessionID;

    private String requestID;

    private final ThreadPool threadPool;

    private final Object semaphore = new Object();

    WorkerThread(ThreadPool threadPool) {
        this.setDaemon(true);
        this.threadPool = threadPool;
    }

    /**
     * Called by the pool before it starts or wakes the thread; it stores the next task and the two
     * identity strings.
     */
    void setTaskInfo(StoppableTask stoppableTask, String name, String gsid, String rid) {
        task = stoppableTask;
        taskName = name;
        sessionID = gsid;
        requestID = rid;
    }

    public void setStopped() {
        stopped = true;
        // The interrupt breaks the wait in run so the loop can see stopped and end.
        this.interrupt();
    }

    @Override
    public void run() {
        // Becomes false only in the catch block, which decides how the pool is told of the end.
        boolean expectedThreadDeath = true;

        try {
            // The monitor is held for the whole loop and released only inside wait, so wakeup can
            // only notify while this thread is waiting.
            synchronized (semaphore) {
                if (ThreadPool.LOG.isDebugEnabled()) {
                    ThreadPool.LOG.debug("thread " + this.getName() + " starts to exist");
                }

                while (!stopped) {

                    if (ThreadPool.LOG.isDebugEnabled()) {
                        ThreadPool.LOG.debug("thread " + this.getName() + " starts handling a job");
                    }

                    // Task is null when the thread wakes without new work, for example after an
                    // interrupt.
                    if (task != null) {

                        // Clearing first keeps values from an earlier task out of this task's log
                        // entries.
                        ELoggerFactory.getLogContext().clear();
                        ELoggerFactory.getLogContext().put("GSID", sessionID);
                        ELoggerFactory.getLogContext().put("REQUEST_ID", requestID);

                        ThreadPool.LOG.info("Task \"" + taskName + "\" starts getting executed.");
                        task.executeTask();
                        ThreadPool.LOG.info("Task \"" + taskName + "\" finished.");

                        // Clearing the task keeps a later wake without new work from running it
                        // again.
                        task = null;

                        ELoggerFactory.getLogContext().clear();

                    } else {
                        if (ThreadPool.LOG.isDebugEnabled()) {
                            ThreadPool.LOG
                                    .debug("thread " + this.getName() + " wanted to work, but task is null. going to sleep again.");
                        }
                    }

                    // The thread becomes available to the pool before it waits, so it can be
                    // handed out as soon as it is in the list.
                    threadPool.putBackInSleepersList(this);
                    if (ThreadPool.LOG.isDebugEnabled()) {
                        ThreadPool.LOG.debug("thread " + this.getName() + " goes to sleep");
                    }

                    IamLogUtil.resetGsidForLogging();
                    taskName = "unknown";
                    try {
                        semaphore.wait();
                    } catch (InterruptedException ie) {
                        if (ThreadPool.LOG.isDebugEnabled()) {
                            ThreadPool.LOG.debug("thread " + this.getName() + " was interrupted while sleeping");
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ThreadPool.LOG.warn(LogTypes.SERVER_INFO_SYS, "thread '" + this.getName() + "' is dying because of an exception:", t);
            expectedThreadDeath = false;
        } finally {
            if (ThreadPool.LOG.isDebugEnabled()) {
                ThreadPool.LOG.debug("thread " + this.getName() + " terminating");
            }

            if (expectedThreadDeath) {
                threadPool.threadDies();
            } else {
                threadPool.handleUnexpectedThreadDeath();
            }

            IamLogUtil.resetGsidForLogging();
            taskName = "unknown";
        }
    }

    /**
     * Notifies the single thread that waits on this semaphore, if it is waiting at that moment.
     */
    @SuppressFBWarnings({"NO_NOTIFY_NOT_NOTIFYALL", "NN_NAKED_NOTIFY"})
    public void wakeup() {
        synchronized (semaphore) {
            semaphore.notify();
        }
    }

}
