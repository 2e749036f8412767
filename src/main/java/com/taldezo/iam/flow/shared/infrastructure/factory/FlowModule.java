/*
 * Every exposed flow binding here is derived from StateMachineFlow, which stays private and is
 * reached through providers. MultiFlowManager's current flow session decides whether OptionalFlow
 * carries a flow. provideCurrentFlowStepConfig checks OptionalFlow before reading a flow state.
 * provideFlow instead goes through FlowProvider, which receives the session repository, the
 * manager and a supplier of StateMachineFlow instances. Attributes and the multi-flow session are
 * read from the MultiFlowCapableUserSession.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.flow.Flow;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEventFactory;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.domain.model.flow.OptionalFlow;
import com.taldezo.iam.flow.domain.model.flow.handover.FlowHandover;
import com.taldezo.iam.flow.domain.model.handover.DefaultFlowHandover;
import com.taldezo.iam.flow.domain.model.session.FlowSessionRepository;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.statemachine.InternalFlow;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.StateMachineFlow;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.StepExceptionHandler;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.domain.service.session.DefaultFlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.taldezo.iam.flow.shared.infrastructure.service.StepExceptionHandlerImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Binds the current flow together with its state, processors, step configuration and attributes.
 */
public final class FlowModule extends PrivateModule {

  @Provides
  @Exposed
  Collection<FlowProcessor> provideFlowProcessors(FlowConfig flowConfig, PluginConfigToLogic toLogic) {
    // Each processor config is mapped to its runtime FlowProcessor through the plugin mapping,
    // keeping configuration order. The type witness fixes the stream element type to
    // FlowProcessor.
    return flowConfig.getProcessors().stream().<FlowProcessor>map(toLogic::getLogic).collect(Collectors.toList());
  }

  @Exposed
  @Provides
  Flow provideFlow(FlowProvider flowProvider) {
    return flowProvider.getCurrentOrStartNew();
  }

  @Exposed
  @Provides
  FlowProvider provideFlowProvider(Provider<StateMachineFlow> flowProvider,
      FlowSessionRepository flowSessionRepository, MultiFlowManager multiFlowManager) {
    // flowProvider::get is handed over as a supplier, so FlowProvider obtains StateMachineFlow
    // instances only when it needs them, not at construction.
    return new FlowProvider(flowSessionRepository, multiFlowManager, flowProvider::get);
  }

  @Exposed
  @Provides
  FlowState currentFlowState(Provider<StateMachineFlow> flowProvider) {
    return flowProvider.get().getCurrentFlowState();
  }

  @Exposed
  @Provides
  Optional<FlowStepConfig> provideCurrentFlowStepConfig(OptionalFlow flow, Provider<StateMachineFlow> flowProvider) {
    if (flow.isPresent()) {
      // Calls the provider method directly rather than through injection. This branch is only
      // reached when OptionalFlow reports a flow, so no state is requested without a current flow
      // session.
      return currentFlowState(flowProvider).getStepConfig();
    } else {
      return Optional.empty();
    }
  }

  @Exposed
  @Provides
  OptionalFlow provideOptionalFlow(MultiFlowManager multiFlowManager, Provider<StateMachineFlow> flowProvider) {
    // Presence is decided by the manager's current flow session, and StateMachineFlow is obtained
    // only when such a session exists.
    if (multiFlowManager.getCurrentFlowSession().isPresent()) {
      return OptionalFlow.withFlow(flowProvider.get());
    } else {
      return OptionalFlow.withoutFlow();
    }
  }

  @Provides
  @Exposed
  Optional<MultiFlowSession> provideOptionalMultiFlowSession(MultiFlowCapableUserSession userSession) {
    return userSession.getMultiFlowSession();
  }

  @Provides
  @Exposed
  FlowAttributeRepository provideFlowAttributeRepository(MultiFlowCapableUserSession userSession) {
    // With no current flow session, the fallback is a DefaultFlowAttributeRepository built with no
    // arguments and tied to no session. Each injection gets a different one.
    return userSession.getCurrentFlowSession().<FlowAttributeRepository>map(FlowSession::flowAttributes)
        .orElseGet(DefaultFlowAttributeRepository::new);
  }

  @Override
  protected void configure() {
    // One StepExceptionHandlerImpl instance is shared by every injection from this module.
    bind(StepExceptionHandler.class).toInstance(new StepExceptionHandlerImpl());

    // StateMachineFlow itself is never exposed. Outside code reaches it only as InternalFlow or
    // through the exposed providers above.
    bind(StateMachineFlow.class);

    bind(FlowHandover.class).to(DefaultFlowHandover.class).in(RequestScoped.class);
    expose(FlowHandover.class);

    bind(InternalFlow.class).to(StateMachineFlow.class);
    expose(InternalFlow.class);

    bind(GenericStepResultEventFactory.class).to(GenericStepResultEventFactoryImpl.class);
    expose(GenericStepResultEventFactory.class);
  }

}
