/*
 * Guice private module that wires the technical client registration flow into the shared flow
 * framework. The flow config repository holds one flow, the default flow taken from
 * TechClientRegistrationRestConfig. That same object is exposed as TechClientRegFlowConfig, and
 * its hash is offered inside the module. Session services get request-scoped bindings, while
 * user-session connection, completion and failed-attempt handling get the
 * NoFlowSessionUserSessionConnector, EmptyFlowCompletionService and NopMaxFailedAttempts
 * implementations. Only exposed keys are visible to the rest of the injector, so the continuation
 * checker and the config hash stay private to this module.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.NopMaxFailedAttempts;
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
import com.taldezo.iam.flow.shared.domain.service.FlowSessionUserSessionConnector;
import com.taldezo.iam.flow.shared.domain.service.NoFlowSessionUserSessionConnector;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.techclientreg.application.configuration.TechClientRegFlowConfig;
import com.taldezo.iam.techclientreg.application.configuration.TechClientRegistrationRestConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;

public class TechClientRegFlowModule extends PrivateModule {

  /**
   * Registers a single flow and takes the default id from that same flow, so the default id always
   * names a registered flow; request scope builds the repository once per request.
   */
  @Provides
  @Exposed
  @RequestScoped
  FlowConfigRepository provideFlowConfigRepository(MultiFlowManager multiFlowManager,
      TechClientRegistrationRestConfig config) {
    return GenericFlowConfigRepository.builder()
        .multiFlowManager(multiFlowManager)
        .flowConfigs(List.of(config.getDefaultFlow()))
        .defaultFlowId(Optional.of(config.getDefaultFlow().getFlowId()))
        .build();
  }

  /**
   * Not exposed, so only bindings inside this module can inject it; the Optional is always
   * present.
   */
  @Provides
  Optional<FlowConfigHash> provideFlowConfigHash(TechClientRegFlowConfig flowConfig) {
    return Optional.of(flowConfig.getFlowConfigHash());
  }

  @Provides
  @Exposed
  @RequestScoped
  TechClientRegFlowConfig provideDefaultFlowConfig(TechClientRegistrationRestConfig config) {
    return config.getDefaultFlow();
  }

  /**
   * Unscoped, so each injection point receives a new NopMaxFailedAttempts.
   */
  @Provides
  @Exposed
  MaxFailedAttempts provideMaxFailedAttempts() {
    return new NopMaxFailedAttempts();
  }

  /**
   * Tags events with the flow id, the TECH_CLIENT_REG type and the current step id. The step id is
   * empty when the flow state has no step config or that config carries no step id. Being
   * unscoped, it is rebuilt from the current state on each injection.
   */
  @Provides
  @Exposed
  EventSource provideFlowEventSource(ConfigurationContext configurationContext,
      FlowConfig flowConfig, FlowState flowState) {
    return FlowEventSourceImpl
        .flowEventSource(configurationContext, flowConfig.getFlowId(),
            KnownMultiFlowType.TECH_CLIENT_REG,
            flowState.getStepConfig().flatMap(FlowStepConfig::getStepId));
  }

  @Override
  protected void configure() {
    bind(FlowSessionUserSessionConnector.class).to(NoFlowSessionUserSessionConnector.class)
        .in(RequestScoped.class);
    expose(FlowSessionUserSessionConnector.class);

    bind(FlowContinuationChecker.class).to(FlowContinuationCheckerImpl.class);

    // The interface links to the concrete key, which is itself request-scoped, so injecting
    // FlowSessionRepository or GenericFlowSessionRepository within one request yields the same
    // instance.
    bind(FlowSessionRepository.class).to(GenericFlowSessionRepository.class).in(RequestScoped.class);
    expose(FlowSessionRepository.class);

    bind(GenericFlowSessionRepository.class).in(RequestScoped.class);
    expose(GenericFlowSessionRepository.class);

    bind(FlowCompletionService.class).to(EmptyFlowCompletionService.class);
    expose(FlowCompletionService.class);

    // Fixed instance binding, matching the type the event source above uses.
    bind(MultiFlowType.class).toInstance(KnownMultiFlowType.TECH_CLIENT_REG);
    expose(MultiFlowType.class);
  }
}
