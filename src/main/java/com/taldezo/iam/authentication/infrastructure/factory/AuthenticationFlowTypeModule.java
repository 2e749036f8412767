/*
 * Fixes the flow type of each flow run with this module to
 * KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION. It also builds the event source that tags
 * flow events with the current target application and the current step.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.domain.model.idpropagation.CurrentTargetApplication;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.infrastructure.flow.event.FlowEventSourceImpl;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Provides the flow type for the flow runner.
 *
 * <p> Exposes the {@link MultiFlowType} and the {@link EventSource} of an authentication&authorization flow.
 */
public final class AuthenticationFlowTypeModule extends PrivateModule {

	/**
	 * The event source is built with the same flow type constant that configure() binds, so the
	 * events and the injected MultiFlowType agree.
	 */
	@Exposed
	@Provides
	EventSource provideFlowEventSource(
		ConfigurationContext configurationContext,
		FlowConfig flowConfig,
		FlowState flowState,
		CurrentTargetApplication currentTargetApplication
	) {
		// The step ID is empty when the flow state has no current step config or that config has
		// no step ID; flatMap merges both cases into one Optional.
		return FlowEventSourceImpl.flowEventSource(
			configurationContext,
			currentTargetApplication.getApplicationId(),
			KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION,
			flowState.getStepConfig().flatMap(FlowStepConfig::getStepId)
		);
	}

	@Override
	protected void configure() {
		bind(MultiFlowType.class).toInstance(KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION);
		expose(MultiFlowType.class);
	}
}
