/*
 * Builds a remember-me token cleanup task whose repository uses the real wall clock and the
 * lifetime and idle-timeout settings from the task's remember-me configuration. Everything is
 * static; the private constructor throws AssertionError, so the class cannot be instantiated even
 * by reflection.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.rememberme;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.rememberme.RememberMeTokenCleanupTaskConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.rememberme.RememberMeTokenCleanupRepository;
import com.taldezo.iam.servicecontainer.app.domain.model.task.rememberme.RememberMeTokenCleanupTask;

public final class RememberMeTokenCleanupTaskFactory {

    /**
     * Each call creates a new repository and TimeProvider; the batch size is taken unchanged from
     * the task config.
     */
    public static RememberMeTokenCleanupTask rememberMeTokenCleanupTask(RememberMeTokenCleanupTaskConfig taskConfig) {
        return RememberMeTokenCleanupTask.builder()
                .repository(rememberMeTokenCleanUpRepository(taskConfig, timeProvider()))
                .batchSize(taskConfig.getBatchSize())
                .build();
    }

    private static RememberMeTokenCleanupRepository rememberMeTokenCleanUpRepository(
            RememberMeTokenCleanupTaskConfig taskConfig, TimeProvider timeProvider) {
        RememberMeConfig config = taskConfig.getRememberMeConfig();
        // The idle timeout is passed on as an Optional; when it is empty, the repository applies
        // the lifetime rule only.
        return new RememberMeTokenCleanupRepositoryImpl(config.getRepository().jooqConfig(), timeProvider,
                config.getRememberMeLifetimeDuration(), config.getRememberMeIdleTimeoutDuration());
    }

    private static TimeProvider timeProvider() {
        return new RealTimeProvider();
    }

    private RememberMeTokenCleanupTaskFactory() {
        throw new AssertionError();
    }
}
