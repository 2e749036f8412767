/*
 * Assembles a FlowContinuationTokenCleanupTask from its configuration. The batch size goes
 * straight to the task. The repository settings become a JooqConfig, which is combined with the
 * retention duration to create a FlowContinuationTokenCleanupRepositoryImpl. The class has only
 * static members and cannot be instantiated.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.continuation;

import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.continuation.FlowContinuationTokenCleanupTaskConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.continuation.FlowContinuationTokenCleanupRepository;
import com.taldezo.iam.servicecontainer.app.domain.model.task.continuation.FlowContinuationTokenCleanupTask;

import java.util.List;

public final class FlowContinuationTokenCleanupTaskFactory {

    /**
     * The repository is created before the task is built, so each call returns a task with its own
     * repository and JooqConfig.
     */
    public static FlowContinuationTokenCleanupTask flowContinuationTokenCleanupTask(
            FlowContinuationTokenCleanupTaskConfig taskConfig) {
        return FlowContinuationTokenCleanupTask.builder() //
                .repository(flowContinuationTokenCleanupRepository(taskConfig)) //
                .batchSize(taskConfig.getBatchSize()) //
                .build();
    }

    private static FlowContinuationTokenCleanupRepository flowContinuationTokenCleanupRepository(
            FlowContinuationTokenCleanupTaskConfig taskConfig) {
        return new FlowContinuationTokenCleanupRepositoryImpl(jooqConfig(taskConfig.getRepository()),
                taskConfig.getKeepExpiredTokensDuration());
    }

    /**
     * The arguments are positional and follow the JooqConfig constructor's order. The database
     * type is read from the SQL data source, and the tenant id string from the configuration is
     * wrapped in TenantId. The sequence name flow_continuation_token_seq is given only when the
     * database type is ORACLE; every other type gets null.
     */
    private static JooqConfig jooqConfig(FlowContinuationRepositoryConfig config) {
        return new JooqConfig(
                config.getSqlDataSource(), //
                config.getSqlDataSource().getDbType(),
                config.getSqlDataSource().getDbType() == DatabaseType.ORACLE //
                        ? "flow_continuation_token_seq" //
                        : null, //
                List.of(), //
                config.isLogQueries(), //
                TenantId.tenantId(config.getTenantId()) //
        );
    }

    /**
     * Private constructor to avoid any instantiation.
     */
    private FlowContinuationTokenCleanupTaskFactory() {
        // Throwing here also makes reflective calls to the constructor fail, not only ordinary
        // ones.
        throw new AssertionError();
    }
}
