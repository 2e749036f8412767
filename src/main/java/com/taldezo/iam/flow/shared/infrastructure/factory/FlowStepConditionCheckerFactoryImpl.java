/*
 * Creates a FlowStepConditionChecker for one step config. The optional skip and pre-conditions are
 * turned into logic through the plugin mapping. An activation condition is added only for steps
 * that require activation.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.domain.model.selection.condition.StepActivationFlowCondition;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionChecker;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionCheckerFactory;
import com.google.inject.Injector;

import lombok.RequiredArgsConstructor;

import jakarta.inject.Provider;

import java.util.Optional;

@RequiredArgsConstructor
class FlowStepConditionCheckerFactoryImpl
    implements FlowStepConditionCheckerFactory {

  private final Injector parentInjector;
  private final PluginConfigToLogic pluginConfigToLogic;
  private final Provider<FlowAttributeRepository> attributes;

  @Override
  public FlowStepConditionChecker createCheckerForConfig(FlowStepConfig config) {
    // The session is passed as a provider from the stored injector, so the checker looks it up
    // when it evaluates, not at creation.
    return new FlowStepConditionChecker(
        config,
        parentInjector.getProvider(InternalFlowSession.class),
        config.getSkipCondition().map(pluginConfigToLogic::getLogic),
        config.getPreCondition().map(pluginConfigToLogic::getLogic),
        config.requiresActivation() ?
            Optional.of(new StepActivationFlowCondition(config.getStepId().orElseThrow(), attributes)) :
            Optional.empty());
  }
}
