/*
 * Guice private module that converts the configured risk extractor entries into extractor objects
 * and wires them into the risk extractor service.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.application.configuration.risk.RiskAssessmentStepConfig;
import com.taldezo.iam.authentication.domain.service.risk.RiskExtractorService;
import com.taldezo.iam.authentication.domain.service.risk.RiskExtractorServiceImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * Supplies the configured risk extractors to RiskExtractorService, which is the only binding
 * exposed.
 */
@ModuleForConfig(RiskAssessmentStepConfig.class)
public final class RiskAssessmentStepModule extends PrivateModule {

	/**
	 * Unscoped provider, so Guice rebuilds the list on each injection by passing every
	 * configuration entry through getLogic.
	 */
	@Provides
	List<RiskExtractor> getRiskExtractors(RiskAssessmentStepConfig config, PluginConfigToLogic toLogic) {
		// Configuration order is kept; an empty configuration gives an empty list.
		return config.getRiskExtractorConfigs().stream().map(toLogic::<RiskExtractor>getLogic).toList();
	}

	@Override
	protected void configure() {
		// The implementation is constructed inside this private module, so its dependencies,
		// including the extractor list above, resolve here.
		bind(RiskExtractorService.class).to(RiskExtractorServiceImpl.class);
		// Without this, the service binding would stay invisible outside this module.
		expose(RiskExtractorService.class);
	}
}
