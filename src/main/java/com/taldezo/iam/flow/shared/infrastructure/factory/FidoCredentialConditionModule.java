/*
 * Derives settings step by step from the condition config. The condition config yields the FIDO
 * settings. Those settings yield both the relying party id and the repository config. The
 * repository config yields a jOOQ configuration plus the persist-transports flag. The settings,
 * repository config and repository settings are not exposed and stay visible only inside this
 * module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoJooqConfigFactory;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoCredentialRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoUserRepositoryImpl;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.shared.application.configuration.step.FidoCredentialConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Module for {@link FidoCredentialConditionConfig}. Exposes the {@link FidoUserRepository} and {@link
 * FidoCredentialRepository}.
 */
@ModuleForConfig(FidoCredentialConditionConfig.class)
public class FidoCredentialConditionModule extends PrivateModule {

  @Provides
  FidoSettingsConfig provideFidoSettings(FidoCredentialConditionConfig config) {
    return config.getFidoSettings();
  }

  /**
   * Unlike the settings objects it comes from, the relying party id is exposed, so code outside
   * this module can inject it.
   */
  @Exposed
  @Provides
  FidoRelyingPartyId provideFidoRelyingPartyId(FidoSettingsConfig fidoConfig) {
    return FidoRelyingPartyId.relyingPartyId(fidoConfig.getRelyingPartyId());
  }

  @Provides
  FidoRepositoryConfig provideFidoRepositoryConfig(FidoSettingsConfig fidoConfig) {
    return fidoConfig.getRepository();
  }

  @Provides
  FidoRepositorySettings provideFidoRepositorySettings(FidoRepositoryConfig repositoryConfig) {
    // The provider is unscoped, so a new jOOQ configuration is created each time
    // FidoRepositorySettings is injected.
    return new FidoRepositorySettings(FidoJooqConfigFactory.createJooqConfig(repositoryConfig),
                    repositoryConfig.isPersistTransports());
  }

  @Override
  protected void configure() {
    // Only the interfaces are exposed, so outside code can ask for the interface but never for the
    // implementation type.
    bind(FidoUserRepository.class).to(FidoUserRepositoryImpl.class);
    expose(FidoUserRepository.class);

    bind(FidoCredentialRepository.class).to(FidoCredentialRepositoryImpl.class);
    expose(FidoCredentialRepository.class);
  }
}
