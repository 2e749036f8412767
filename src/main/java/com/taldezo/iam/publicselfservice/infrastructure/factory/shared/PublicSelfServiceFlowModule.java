/*
 * Wires the public self-service flows for each request. A flow config repository is built from all
 * configured flows, with the legacy password-reset flow as the default when it is configured. The
 * current flow's config is then resolved from that repository, and the session connector settings
 * depend on it. The module also exposes the session repositories, an event source tagged with the
 * flow id and step id, the PUBLIC_SELF_SERVICE flow type, and the max-failed-attempts policy.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttemptsImpl;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.application.service.flow.GenericFlowConfigRepository;
import com.taldezo.iam.flow.application.service.session.FlowContinuationChecker;
import com.taldezo.iam.flow.application.service.session.GenericFlowSessionRepository;
import com.taldezo.iam.flow.domain.model.session.FlowSessionRepository;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.service.EmptyFlowCompletionService;
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.infrastructure.FlowContinuationCheckerImpl;
import com.taldezo.iam.flow.infrastructure.flow.event.FlowEventSourceImpl;
import com.taldezo.iam.flow.shared.domain.model.session.PublicFlowsSessionUserSessionConnector;
import com.taldezo.iam.flow.shared.domain.model.session.PublicFlowsSessionUserSessionConnectorSettings;
import com.taldezo.iam.flow.shared.domain.service.FlowSessionUserSessionConnector;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.publicselfservice.application.configuration.PublicSelfServiceFlowsConfig;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PasswordResetLegacyFlow;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class PublicSelfServiceFlowModule extends PrivateModule {

    @Provides
    @Exposed
    @RequestScoped
    GenericFlowConfigRepository provideFlowConfigRepository(MultiFlowManager multiFlowManager,
            Optional<PublicSelfServiceFlowsConfig> config,
            Optional<PublicSelfServiceFlowConfig> defaultFlowConfig) {
        // An absent flows config streams zero elements, which gives an empty flow list. Each flow
        // is cast up to FlowConfig because the builder takes that type.
        return GenericFlowConfigRepository.builder()
                .multiFlowManager(multiFlowManager)
                .flowConfigs(config
                        .stream()
                        .flatMap(c -> c.getFlows().stream())
                        .map(FlowConfig.class::cast)
                        .toList())
                .defaultFlowId(defaultFlowConfig.map(PublicSelfServiceFlowConfig::getFlowId))
                .build();
    }

    @Provides
    @Exposed
    @RequestScoped
    PublicSelfServiceFlowConfig provideCurrentPublicSelfServiceFlowConfig(GenericFlowConfigRepository flowConfigRepository) {
        // The cast holds only while the repository holds nothing but PublicSelfServiceFlowConfig
        // entries. A FailureException is thrown when the request has no current flow.
        return (PublicSelfServiceFlowConfig) flowConfigRepository
                .getConfigForCurrentFlow()
                .orElseThrow(() -> new FailureException("no current public self-service flow"));
    }

    @Provides
    Optional<PublicSelfServiceFlowConfig> provideDefaultFlowConfigForPasswordResetBackwardsCompatibility(
            Optional<PublicSelfServiceFlowsConfig> config) {
        // Picks the first flow whose id equals the legacy password-reset id. With flows [A,
        // legacy] the result is legacy; it is empty if there is no config or no match.
        return config.stream()
                .flatMap(c -> c.getFlows().stream())
                .filter(flowConfig -> flowConfig.getFlowId().equals(PasswordResetLegacyFlow.LEGACY_PASSWORD_RESET_FLOW_ID))
                .findFirst();
    }

    @Provides
    Optional<FlowConfigHash> provideDefaultFlowConfigHash(Optional<PublicSelfServiceFlowConfig> defaultFlowConfig) {
        // Empty whenever no legacy default flow is configured.
        return defaultFlowConfig.map(FlowConfig::getFlowConfigHash);
    }

    @Provides
    int provideMaxFailedAttempts(PublicSelfServiceFlowsConfig config) {
        // Bound to the plain int key and not exposed, so it is visible only inside this private
        // module.
        return config.getMaxFailedAttempts();
    }

    @Exposed
    @Provides
    PublicFlowsSessionUserSessionConnectorSettings providePublicFlowsSessionUserSessionConnectorSettings(
            PublicSelfServiceFlowConfig publicSelfServiceFlowConfig) {
        // Depends on the current flow config, so it fails with the same FailureException when
        // there is no current flow.
        return new PublicFlowsSessionUserSessionConnectorSettings(publicSelfServiceFlowConfig.isInitializeNextAuthFlow());
    }

    @Exposed
    @Provides
    EventSource provideFlowEventSource(ConfigurationContext context, FlowConfig config, FlowState flowState) {
        // The step id is empty when the flow state has no step config or that config has no id.
        return FlowEventSourceImpl.flowEventSource(context, config.getFlowId(), KnownMultiFlowType.PUBLIC_SELF_SERVICE, flowState.getStepConfig()
                .flatMap(FlowStepConfig::getStepId));
    }

    @Override
    protected void configure() {
        bind(FlowSessionUserSessionConnector.class).to(PublicFlowsSessionUserSessionConnector.class).in(RequestScoped.class);
        expose(FlowSessionUserSessionConnector.class);

        // Both keys resolve to the request-scoped GenericFlowConfigRepository provider, so they
        // share one instance per request.
        bind(FlowConfigRepository.class).to(GenericFlowConfigRepository.class).in(RequestScoped.class);
        expose(FlowConfigRepository.class);

        bind(FlowContinuationChecker.class).to(FlowContinuationCheckerImpl.class);
        // The interface and the concrete class are both request-scoped. The interface links to the
        // concrete binding, so both keys give the same per-request instance.
        bind(FlowSessionRepository.class).to(GenericFlowSessionRepository.class).in(RequestScoped.class);
        expose(FlowSessionRepository.class);
        bind(GenericFlowSessionRepository.class).in(RequestScoped.class);
        expose(GenericFlowSessionRepository.class);
        // Public self-service needs no completion work beyond the flow itself, hence the empty
        // service.
        bind(FlowCompletionService.class).to(EmptyFlowCompletionService.class);
        expose(FlowCompletionService.class);

        bind(MultiFlowType.class).toInstance(KnownMultiFlowType.PUBLIC_SELF_SERVICE);
        expose(MultiFlowType.class);

        // The implementation stays private; only the interface is exposed.
        bind(MaxFailedAttempts.class).to(MaxFailedAttemptsImpl.class);
        expose(MaxFailedAttempts.class);
    }
}
