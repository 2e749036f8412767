/*
 * Wires the persisted issuance step by exposing its session, its issuance settings and a
 * jOOQ-backed credential repository. The issuance settings combine the credential schema, value
 * map providers and attribute mappings, and SsiAttributeAssemblerService reads them. The
 * JooqConfig is built from the repository section of the step config and stays private to this
 * module. The repository receives it through a Provider rather than as a built instance.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.ssi.application.configuration.VerifiableCredentialsRepositoryConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiPersistedIssuanceStepConfig;
import com.taldezo.iam.ssi.domain.model.step.CredentialSchema;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStepSession;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStepSettings;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredentialRepository;
import com.taldezo.iam.ssi.infrastructure.repository.JooqVerifiableCredentialRepository;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

@ModuleForConfig(SsiPersistedIssuanceStepConfig.class)
public final class SsiPersistedIssuanceStepModule extends PrivateModule {

  @Exposed
  @Provides
  SsiIssuanceStepSession provideSsiIssuanceStepSession(FlowSession flowSession) {
    // The step session comes from the current flow session, looked up by class.
    return StepSessionModuleHelper.retrieveStepSession(
        flowSession, SsiIssuanceStepSession.class);
  }

  @Exposed
  @Provides
  SsiIssuanceStepSettings provideSsiIssuanceStepSettings(
      SsiPersistedIssuanceStepConfig config, PluginConfigToLogic configToLogic) {
    // Value provider configs are turned into runtime logic via configToLogic. The attribute
    // mappings pass through unchanged.
    return new SsiIssuanceStepSettings(
        new CredentialSchema(config.getCredentialSchemaName()),
        ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), configToLogic),
        config.getAttributeMappings());
  }

  /**
   * Not exposed, so only bindings inside this module can obtain this JooqConfig.
   */
  @Provides
  JooqConfig provideJooqConfig(SsiPersistedIssuanceStepConfig config) {
    VerifiableCredentialsRepositoryConfig repositoryConfig = config.getVcRepositoryConfig();
    // The data source is read twice, once as the source and once for its database type. The tenant
    // ID is wrapped from the repository config.
    return new JooqConfig(
        repositoryConfig.getSqlDataSource(),
        repositoryConfig.getSqlDataSource().getDbType(),
        null,
        List.of(),
        repositoryConfig.isLogQueries(),
        TenantId.tenantId(repositoryConfig.getTenantId()));
  }

  @Exposed
  @Provides
  Optional<VerifiableCredentialRepository> provideVerifiableCredentialRepository(
      Provider<JooqConfig> jooqConfig) {
    // The method is unscoped, so each injection of the Optional builds a new repository around the
    // same config provider.
    return Optional.of(new JooqVerifiableCredentialRepository(jooqConfig));
  }

  @Override
  protected void configure() {
    // The bare interface gets a separate binding. Guice constructs the repository itself here, so
    // it is not the instance wrapped in the Optional above.
    bind(VerifiableCredentialRepository.class).to(JooqVerifiableCredentialRepository.class);
    expose(VerifiableCredentialRepository.class);
  }
}
