/*
 * Supplies the verification step's session and settings to Guice from a verification step config.
 * The private module binds nothing in configure, and both @Provides methods are @Exposed, so their
 * bindings are reachable outside it. The settings turn each configured claim into SsiClaimSettings
 * and pair that list with a proof schema named in the config.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.ssi.application.configuration.step.SsiVerificationStepConfig;
import com.taldezo.iam.ssi.domain.model.step.ProofRequestParameters;
import com.taldezo.iam.ssi.domain.model.step.ProofSchema;
import com.taldezo.iam.ssi.domain.model.step.SsiClaimSettings;
import com.taldezo.iam.ssi.domain.model.step.SsiVerificationStepSession;
import com.taldezo.iam.ssi.domain.model.step.SsiVerificationStepSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * Module for verification step.
 */
@ModuleForConfig(SsiVerificationStepConfig.class)
public final class SsiVerificationStepModule extends PrivateModule {

   @Override
   protected void configure() {
   }

   @Exposed
   @Provides
   SsiVerificationStepSession provideSsiVerificationStepSession(FlowSession flowSession) {
      return StepSessionModuleHelper.retrieveStepSession(flowSession, SsiVerificationStepSession.class);
   }

   @Exposed
   @Provides
   SsiVerificationStepSettings provideSsiVerificationStepSettings(SsiVerificationStepConfig config, PluginConfigToLogic configToLogic) {
      // Claims keep their configured order. toList yields an unmodifiable list, and an empty
      // claims config gives an empty list rather than null.
      List<SsiClaimSettings> claimSettings = config.getClaims().stream()
         .map(SsiClaimSettingsHelper::toClaimSettings)
         .toList();
      return new SsiVerificationStepSettings(new ProofRequestParameters(new ProofSchema(config.getProofSchemaName()), claimSettings));
   }

}
