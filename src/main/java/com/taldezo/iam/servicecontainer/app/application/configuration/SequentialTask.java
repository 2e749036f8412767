/*
 * Decorates a Task so that wrappers sharing one Lock run their executeTask calls one at a time.
 * Progress, status and stop requests pass straight to the wrapped task.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration;

import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;

import lombok.AllArgsConstructor;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Wraps a task so that its executions are serialized through the given lock.
 */
@AllArgsConstructor
final class SequentialTask implements Task {
    private final Task task;
    private final Lock lock;

    /**
     * Not guarded by the lock, so progress can be read while another execution holds it.
     */
    @Override
    public int getProgressPercentage() {
        return task.getProgressPercentage();
    }

    @Override
    public List<ExecutionResult> getLastExecutions() {
        return task.getLastExecutions();
    }

    @Override
    public void executeTask() {
        try {
            lock.lock();
            task.executeTask();
        } finally {
            // Released in finally so an exception from the task does not leave other wrappers
            // sharing this lock blocked.
            lock.unlock();
        }
    }

    @Override
    public String getThreadName() {
        return task.getThreadName();
    }

    @Override
    public void pleaseStop() {
        // Unlocked, so a stop request reaches the task even while an execution holds the lock.
        task.pleaseStop();
    }

    @Override
    public boolean isRunning() {
        return task.isRunning();
    }
}
