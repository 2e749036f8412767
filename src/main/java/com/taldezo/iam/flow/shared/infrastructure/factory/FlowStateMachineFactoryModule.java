/*
 * Assembles what FlowStateMachineFactory needs and exposes only that factory. The collaborators
 * are a condition-checker factory, a processor factory, the current step's custom attribute value
 * providers, and fixed bindings for exception handling, attribute adding, failure gotos and the
 * state machine implementation. Because the custom attribute providers depend on the current step
 * config, both fall back to empty maps when no step is current.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.domain.model.processor.FlowProcessorFactory;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachineFactory;
import com.taldezo.iam.flow.domain.model.statemachine.StateMachineFactory;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.StepExceptionHandler;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionCheckerFactory;
import com.taldezo.iam.flow.domain.model.step.OnFailureGotos;
import com.taldezo.iam.flow.domain.model.step.OnFailureGotosImpl;
import com.taldezo.iam.flow.domain.model.step.attributes.CustomAttributesAdder;
import com.taldezo.iam.flow.infrastructure.factories.SpringStateMachineFactory;
import com.taldezo.iam.flow.shared.domain.service.additionalattributes.CustomAttributesValueProviders;
import com.taldezo.iam.flow.shared.domain.service.additionalattributes.DefaultCustomAttributesAdder;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.flow.shared.infrastructure.service.StepExceptionHandlerImpl;
import com.google.inject.Injector;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Optional;

public final class FlowStateMachineFactoryModule extends PrivateModule {

  @Provides
  FlowStepConditionCheckerFactory provideFlowStepConditionCheckerFactory(
      Injector injector, PluginConfigToLogic configToLogic, Provider<FlowAttributeRepository> attributes) {
    // The injected Injector is handed on so the checker factory can look up providers later. The
    // attribute repository is passed as a Provider, so it is resolved when checks use it, not when
    // the factory is built.
    return new FlowStepConditionCheckerFactoryImpl(injector, configToLogic, attributes);
  }

  @Provides
  FlowProcessorFactory provideFlowProcessorFactory(PluginConfigToLogic toLogic) {
    return new FlowProcessorFactoryImpl(toLogic);
  }

  @Provides
  CustomAttributesValueProviders provideValueMapProviders(PluginConfigToLogic toLogic,
      Optional<FlowStepConfig> flowStepConfig) {
    // Example: with no current step, the result holds two empty-map suppliers in place of the
    // response and failure-response lists.
    return flowStepConfig.map(config -> customAttributesValueProviders(toLogic, config))
        .orElseGet(() -> new CustomAttributesValueProviders(Collections::emptyMap, Collections::emptyMap));
  }

  private static CustomAttributesValueProviders customAttributesValueProviders(PluginConfigToLogic toLogic,
      FlowStepConfig config) {
    // The first argument serves normal responses and the second failure responses. Each is built
    // from the matching list in the step config through the plugin mapping.
    return new CustomAttributesValueProviders(
        ValueMapProviderListFactory.valueMapProviderList(config.getCustomResponseAttributes(), toLogic),
        ValueMapProviderListFactory.valueMapProviderList(config.getCustomFailureResponseAttributes(), toLogic));
  }

  @Override
  protected void configure() {
    // This handler instance belongs to this module alone. The one bound in FlowModule is a
    // separate private binding, and neither is exposed.
    bind(StepExceptionHandler.class).toInstance(new StepExceptionHandlerImpl());
    bind(CustomAttributesAdder.class).to(DefaultCustomAttributesAdder.class);
    bind(OnFailureGotos.class).to(OnFailureGotosImpl.class);
    bind(StateMachineFactory.class).to(SpringStateMachineFactory.class);
    // Bound untargeted so the injector constructs it from the private bindings above. It is the
    // only binding this module exposes.
    bind(FlowStateMachineFactory.class);
    expose(FlowStateMachineFactory.class);
  }

}
