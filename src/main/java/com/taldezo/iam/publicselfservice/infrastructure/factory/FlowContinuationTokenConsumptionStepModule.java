/*
 * Binds the same continuation token service and repository as the continuation step module, but
 * builds them from the consumption step's own repository config. Unlike that module, it reads no
 * request header and exposes no step settings or flow id.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenRepository;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenService;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenServiceImpl;
import com.taldezo.iam.flow.shared.infrastructure.repository.FlowContinuationTokenRepositoryImpl;
import com.taldezo.iam.publicselfservice.application.configuration.steps.FlowContinuationTokenConsumptionStepConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(FlowContinuationTokenConsumptionStepConfig.class)
public final class FlowContinuationTokenConsumptionStepModule extends PrivateModule {

    @Provides
    JooqConfig provideJooqConfig(FlowContinuationTokenConsumptionStepConfig continuationStepConfig) {
        // The config must carry repository settings, and the data source is read three times
        // below, so it supplies both the connection settings and the database type that picks the
        // Oracle sequence name.
        FlowContinuationRepositoryConfig repositoryConfig = continuationStepConfig.getRepository();
        return new JooqConfig(
            repositoryConfig.getSqlDataSource(),
            repositoryConfig.getSqlDataSource().getDbType(),
            repositoryConfig.getSqlDataSource().getDbType() == DatabaseType.ORACLE ? "flow_continuation_token_seq" : null,
            List.of(),
            repositoryConfig.isLogQueries(),
            TenantId.tenantId(repositoryConfig.getTenantId()));
    }

    @Override
    protected void configure() {
        // The service and repository are exposed, while JooqConfig stays private, so each
        // installed step module keeps its own database settings inside it.
        bind(FlowContinuationTokenService.class).to(FlowContinuationTokenServiceImpl.class);
        bind(FlowContinuationTokenRepository.class).to(FlowContinuationTokenRepositoryImpl.class);
        expose(FlowContinuationTokenService.class);
        expose(FlowContinuationTokenRepository.class);
    }

}
