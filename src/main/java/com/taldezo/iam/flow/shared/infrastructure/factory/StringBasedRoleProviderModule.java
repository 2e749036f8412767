/*
 * Guice private module exposing the two inputs read from StringBasedRoleProviderConfig: a string
 * value provider and a separator. Both come from @Provides methods, so configure is empty.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.StringBasedRoleProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Guice module to instantiate dependencies of {@link StringBasedRoleProvider}
 */
@ModuleForConfig(StringBasedRoleProviderConfig.class)
public final class StringBasedRoleProviderModule extends PrivateModule {

  @Exposed
  @Provides
  ValueProvider<String> provideStringValueProvider(StringBasedRoleProviderConfig config,
      PluginConfigToLogic toLogic) {
    // PluginConfigToLogic turns the nested value-provider config into the ValueProvider instance
    // it describes.
    return toLogic.getLogic(config.getValueProvider());
  }

  /**
   * @return the separator configured in {@link StringBasedRoleProviderConfig}
   */
  @Exposed
  @Provides
  String provideSeparator(StringBasedRoleProviderConfig config) {
    // Exposed under the plain, unannotated String key.
    return config.getSeparator();
  }

  @Override
  protected void configure() {
  }
}
