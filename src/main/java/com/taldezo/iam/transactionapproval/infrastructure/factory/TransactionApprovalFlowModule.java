/*
 * Builds the transaction-approval flow wiring as a Guice private module: a per-request
 * GenericFlowConfigRepository is assembled from TransactionApprovalApp, and the current flow's
 * config is looked up through it on each injection. Only exposed keys reach the parent injector;
 * the failed-attempt int, the default config hash and the continuation checker stay private.
 * Request scope makes the repositories, user store, session connector and completion service one
 * instance per HTTP request.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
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
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.infrastructure.FlowContinuationCheckerImpl;
import com.taldezo.iam.flow.infrastructure.flow.event.FlowEventSourceImpl;
import com.taldezo.iam.flow.shared.domain.service.FlowSessionUserSessionConnector;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.login.domain.model.existingsessionbehavior.DisabledExistingUserSessionBehaviorLogic;
import com.taldezo.iam.login.domain.model.existingsessionbehavior.ExistingUserSessionBehaviorLogic;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig;
import com.taldezo.iam.transactionapproval.domain.service.TransactionApprovalCompletedService;
import com.taldezo.iam.transactionapproval.domain.service.TransactionApprovalFlowSessionUserSessionConnector;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class TransactionApprovalFlowModule extends PrivateModule {

    @Provides
    @Exposed
    @RequestScoped
    GenericFlowConfigRepository provideFlowConfigRepository(TransactionApprovalApp config, MultiFlowManager flowManager) {
        // Rebuilt once per request from the app config. The default flow id is empty when no
        // default flow is configured, and every configured flow is cast to FlowConfig so the
        // builder receives a plain list.
        return GenericFlowConfigRepository.builder()
                .multiFlowManager(flowManager)
                .defaultFlowId(config.getDefaultFlow().map(FlowConfig::getFlowId))
                .flowConfigs(config.getFlows().stream().map(FlowConfig.class::cast).toList())
                .build();
    }

    @Provides
    @RequestScoped
    Optional<FlowConfigHash> provideDefaultFlowConfigHash(TransactionApprovalApp config) {
        // Not exposed, so only bindings inside this module can inject it. It is empty when no
        // default flow is configured.
        return config.getDefaultFlow().map(FlowConfig::getFlowConfigHash);
    }

    @Provides
    TransactionApprovalFlowConfig provideCurrentFlowConfig(GenericFlowConfigRepository flowConfigRepository) {
        // Asks the request's repository for the flow currently running and throws FailureException
        // if none is selected. The cast requires that flow's config to be a
        // TransactionApprovalFlowConfig. The provider is unscoped, so each injection re-reads the
        // current flow.
        return (TransactionApprovalFlowConfig) flowConfigRepository.getConfigForCurrentFlow()
                .orElseThrow(() -> new FailureException("No current flow found"));
    }

    @Provides
    int provideMaxFailedAttempts(TransactionApprovalApp config) {
        // Binds a bare int that is visible only inside this private module and carries the
        // configured limit of failed transaction approvals.
        return config.getMaxFailedTransactionApprovals();
    }

    @Exposed
    @Provides
    ExistingUserSessionBehaviorLogic provideExistingUserSessionBehaviorLogic() {
        return new DisabledExistingUserSessionBehaviorLogic();
    }

    @Exposed
    @Provides
    @RequestScoped
    UserStore provideUserStore(TransactionApprovalApp config) {
        // The Optional variant below wraps the same cached store, and Optional.of throws if
        // getCachedUserStore returns null.
        return config.getCachedUserStore();
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<UserStore> provideOptionalUserStore(TransactionApprovalApp config) {
        return Optional.of(config.getCachedUserStore());
    }

    @Exposed
    @Provides
    EventSource provideFlowEventSource(ConfigurationContext context, FlowConfig config, FlowState flowState) {
        // Built fresh on each injection from the flow id and, when the flow state has a step
        // config with an id, that step id; otherwise the step id is empty. Events are typed as
        // TRANSACTION_APPROVAL.
        return FlowEventSourceImpl.flowEventSource(context, config.getFlowId(),
                KnownMultiFlowType.TRANSACTION_APPROVAL, flowState.getStepConfig().flatMap(FlowStepConfig::getStepId));
    }

    @Override
    protected void configure() {
        bind(FlowSessionUserSessionConnector.class).to(TransactionApprovalFlowSessionUserSessionConnector.class).in(RequestScoped.class);
        expose(FlowSessionUserSessionConnector.class);

        // Unscoped and not exposed, so it serves only bindings inside this module.
        bind(FlowContinuationChecker.class).to(FlowContinuationCheckerImpl.class);
        bind(FlowSessionRepository.class).to(GenericFlowSessionRepository.class).in(RequestScoped.class);
        expose(FlowSessionRepository.class);
        // Links to the request-scoped GenericFlowConfigRepository from
        // provideFlowConfigRepository, so the interface key and the concrete key give the same
        // instance within a request.
        bind(FlowConfigRepository.class).to(GenericFlowConfigRepository.class).in(RequestScoped.class);
        expose(FlowConfigRepository.class);
        // Binding the concrete class as well lets callers inject either FlowSessionRepository or
        // GenericFlowSessionRepository and get the same per-request object.
        bind(GenericFlowSessionRepository.class).in(RequestScoped.class);
        expose(GenericFlowSessionRepository.class);

        bind(FlowCompletionService.class).to(TransactionApprovalCompletedService.class).in(RequestScoped.class);
        expose(FlowCompletionService.class);

        bind(MultiFlowType.class).toInstance(KnownMultiFlowType.TRANSACTION_APPROVAL);
        expose(MultiFlowType.class);

        bind(MaxFailedAttempts.class).to(MaxFailedAttemptsImpl.class);
        expose(MaxFailedAttempts.class);
    }
}
