/*
 * Supplies, for each SelectionStepConfigForPublicSelfServiceFlows step config, the selection
 * settings, the optional last-selection settings and the step's session state, all exposed to the
 * parent injector and none scoped, so each injection builds them anew.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelectionSettings;
import com.taldezo.iam.flow.shared.domain.model.selection.step.SelectionSettings;
import com.taldezo.iam.flow.shared.domain.model.selection.step.SelectionStepSession;
import com.taldezo.iam.flow.shared.infrastructure.factory.SelectionSettingsFactory;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SelectionStepConfigForPublicSelfServiceFlows;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(SelectionStepConfigForPublicSelfServiceFlows.class)
public final class PublicSelfServiceSelectionStepModule extends PrivateModule {

	@Exposed
	@Provides
	SelectionSettings provideSelectionSettings(SelectionStepConfigForPublicSelfServiceFlows config) {
		return SelectionSettingsFactory.createSelectionSettings(config);
	}

	@Exposed
	@Provides
	Optional<LastSelectionSettings> provideLastSelectionSettings(SelectionStepConfigForPublicSelfServiceFlows config) {
		// Keyed by the step ID, so each selection step keeps its own last-selection data; the
		// Optional comes straight from the factory.
		return SelectionSettingsFactory.createLastSelectionSettings(config.getStepId(),
				config.getLastSelectionRepositoryConfig());
	}

	@Exposed
	@Provides
	SelectionStepSession provideSelectionStepSession(FlowSession flowSession) {
		// Fetches the SelectionStepSession for this step from the current flow session rather than
		// creating a new one.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, SelectionStepSession.class);
	}

	@Override
	protected void configure() {}
}
