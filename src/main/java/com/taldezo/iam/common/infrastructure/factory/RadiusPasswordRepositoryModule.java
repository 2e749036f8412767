/*
 * Guice private module, chosen for RadiusPasswordRepositoryConfig, that exposes the username
 * ValueProvider built from the config's username provider setting.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.password.repository.radius.RadiusPasswordRepositoryConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(RadiusPasswordRepositoryConfig.class)
public final class RadiusPasswordRepositoryModule extends PrivateModule {

   @Exposed
   @Provides
   ValueProvider<String> provideUsernameProvider(RadiusPasswordRepositoryConfig config, PluginConfigToLogic toLogic) {
      // The configured username provider config is turned into its logic instance through
      // PluginConfigToLogic each time this is provided.
      return toLogic.getLogic(config.getUsernameProvider());
   }
   
   @Override
   protected void configure() {
      // nothing to do
   }
}
