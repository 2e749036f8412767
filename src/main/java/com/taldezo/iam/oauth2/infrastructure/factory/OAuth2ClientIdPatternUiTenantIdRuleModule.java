/*
 * Guice private module that exposes OAuth2ClientIdPatternUiTenantIdRuleSettings built from its
 * config; configure binds nothing because the provider method supplies the only binding.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientIdPatternUiTenantIdRuleConfig;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ClientIdPatternUiTenantIdRuleSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2ClientIdPatternUiTenantIdRuleConfig.class)
public final class OAuth2ClientIdPatternUiTenantIdRuleModule extends PrivateModule
{
  @Override
  protected void configure()
  {
  }

  @Provides
  @Exposed
  OAuth2ClientIdPatternUiTenantIdRuleSettings provideOAuth2ClientIdPatternUiTenantIdRuleSettings(
    OAuth2ClientIdPatternUiTenantIdRuleConfig config)
  {
    return new OAuth2ClientIdPatternUiTenantIdRuleSettings(config.getClientIdPattern(), config.getUiTenantIdValue());
  }
}
