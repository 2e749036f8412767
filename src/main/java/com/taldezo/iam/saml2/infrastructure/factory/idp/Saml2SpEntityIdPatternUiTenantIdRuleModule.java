package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.saml2.application.configuration.idp.Saml2SpEntityIdPatternUiTenantIdRuleConfig;
import com.taldezo.iam.saml2.domain.model.idp.Saml2SpEntityIdPatternUiTenantIdRuleSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Guice module that configures the {@link Saml2SpEntityIdPatternUiTenantIdRuleSettings} from {@link Saml2SpEntityIdPatternUiTenantIdRuleConfig}.
 * <p>
 * <strong>This Guice module must only be used in conjunction with {@link Saml2SpEntityIdPatternUiTenantIdRuleConfig}!</strong>
 *
 * @see ModuleForConfig
 */
@ModuleForConfig(Saml2SpEntityIdPatternUiTenantIdRuleConfig.class)
public final class Saml2SpEntityIdPatternUiTenantIdRuleModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	/**
	 * Unscoped, so the settings are rebuilt from the config on every injection. This needs the
	 * config bound alongside this module, as required above.
	 */
	@Provides
	@Exposed
	Saml2SpEntityIdPatternUiTenantIdRuleSettings provideOAuth2ClientIdPatternUiTenantIdRuleSettings(
			Saml2SpEntityIdPatternUiTenantIdRuleConfig config) {
		// Copies the SP entity ID pattern and the UI tenant ID value as they are; no checks happen
		// here.
		return new Saml2SpEntityIdPatternUiTenantIdRuleSettings(config.getSpEntityIdPattern(), config.getUiTenantIdValue());
	}

}
