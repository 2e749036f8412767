/*
 * Supplies the issuance step's session and settings to Guice for a self-registration issuance
 * config. The private module binds nothing in configure, and every binding comes from an @Exposed
 * @Provides method so it is visible outside the module. The settings combine the configured
 * credential schema name, value providers built through the plugin config converter, and the
 * attribute mappings. The credential repository is bound as an empty Optional.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.ssi.application.configuration.step.SsiSelfRegistraionIssuanceStepConfig;
import com.taldezo.iam.ssi.domain.model.step.CredentialSchema;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStepSession;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStepSettings;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredentialRepository;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Module for issuance step.
 */
@ModuleForConfig(SsiSelfRegistraionIssuanceStepConfig.class)
public final class SsiSelfRegistrationIssuanceStepModule extends PrivateModule {

   @Override
   protected void configure() {
   }

   @Exposed
   @Provides
   SsiIssuanceStepSession provideSsiIssuanceStepSession(FlowSession flowSession) {
      // Unscoped, so Guice runs this lookup on the flow session each time the binding is injected,
      // typed as SsiIssuanceStepSession.
      return StepSessionModuleHelper.retrieveStepSession(flowSession, SsiIssuanceStepSession.class);
   }

   @Exposed
   @Provides
   SsiIssuanceStepSettings provideSsiIssuanceStepSettings(SsiSelfRegistraionIssuanceStepConfig config, PluginConfigToLogic configToLogic) {
      return new SsiIssuanceStepSettings(
         new CredentialSchema(config.getCredentialSchemaName()),
         ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), configToLogic),
         config.getAttributeMappings()
      );
   }

   @Provides
   @Exposed
   Optional<VerifiableCredentialRepository> provideVerifiableCredentialRepository() {
      // Steps configured through this module receive no verifiable credential repository.
      return Optional.empty();
   }

}
