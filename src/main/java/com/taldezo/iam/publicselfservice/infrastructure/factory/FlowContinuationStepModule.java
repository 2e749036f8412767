/*
 * Wires the flow continuation step. It reads a continuation token from a request header, turns the
 * step config into step settings and database settings, and binds the token service and
 * repository. In this private module, only the provides methods marked exposed and the two exposed
 * service bindings are visible outside, while the database settings stay internal.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationToken;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenRepository;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenService;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenServiceImpl;
import com.taldezo.iam.flow.shared.infrastructure.repository.FlowContinuationTokenRepositoryImpl;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.FlowContinuationStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.step.FlowContinuationStepSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

@ModuleForConfig(FlowContinuationStepConfig.class)
public final class FlowContinuationStepModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<FlowContinuationToken> provideFlowContinuationToken(HttpServletRequest request) {
        // A missing header yields an empty Optional instead of a token, so code that injects this
        // must handle requests without a continuation token; any header value that is present is
        // wrapped as given.
        return Optional.ofNullable(request.getHeader("X-Flow-Continuation-Token"))
            .map(FlowContinuationToken::new);
    }

    @Provides
    @Exposed
    FlowContinuationStepSettings provideFlowContinuationStepSettings(
        final FlowContinuationStepConfig continuationStepConfig) {

        // Only the consume-token flag is carried over from the config into the settings.
        return new FlowContinuationStepSettings(
            continuationStepConfig.isConsumesToken());
    }

    /**
     * Not exposed, so only bindings inside this module can inject these database settings, and the
     * consumption step module can bind its own JooqConfig without a duplicate binding.
     */
    @Provides
    JooqConfig provideJooqConfig(final FlowContinuationStepConfig continuationStepConfig) {
        FlowContinuationRepositoryConfig repositoryConfig = continuationStepConfig.getRepository();
        // The sequence name is passed only for Oracle, and every other database type gets null;
        // for example, a data source whose type is ORACLE yields flow_continuation_token_seq.
        return new JooqConfig(
            repositoryConfig.getSqlDataSource(),
            repositoryConfig.getSqlDataSource().getDbType(),
            repositoryConfig.getSqlDataSource().getDbType() == DatabaseType.ORACLE ? "flow_continuation_token_seq" : null,
            List.of(),
            repositoryConfig.isLogQueries(),
            TenantId.tenantId(repositoryConfig.getTenantId()));
    }

    @Provides
    @Exposed
    FlowId provideCurrentFlowId(PublicSelfServiceFlowConfig currentFlowConfig) {
        return currentFlowConfig.getFlowId();
    }

    @Override
    protected void configure() {
        bind(FlowContinuationTokenService.class).to(FlowContinuationTokenServiceImpl.class);
        bind(FlowContinuationTokenRepository.class).to(FlowContinuationTokenRepositoryImpl.class);
        expose(FlowContinuationTokenService.class);
        expose(FlowContinuationTokenRepository.class);
    }

}
