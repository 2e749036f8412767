/*
 * Produces the Kerberos SPNEGO error mapper for a one-shot target application. newErrorMapper
 * builds a Kerberos service with an empty Subject and no logging info, because the mapper only
 * uses the service to send the initial challenge. The control cookie name comes from the gateway
 * config the caller passes in. The factory has no properties, so every instance yields an
 * equivalent mapper.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.login.application.service.kerberos.KerberosValidateActionFactory;
import com.taldezo.iam.login.application.service.kerberos.LegacyKerberosService;
import com.taldezo.iam.login.application.service.kerberos.LegacyKerberosServiceImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import javax.security.auth.Subject;

/**
 * Initiates Kerberos SPNEGO authentication when the client does not send a credential or the credential is not valid.
 * <p>
 * This plugin is designed to be used with "Kerberos SPNEGO Extractor".
 * </p>
 */
@Plugin(displayName = "Kerberos SPNEGO Error Mapper",
        description = "<p>ErrorMapper that initiates Kerberos SPNEGO authentication when the " +
                      "client does not send a credential or the credential is not valid.</p>" +
                      "<p>This plugin is designed to be used with \"" +
                      KerberosSpnegoCredentialExtractorFactory.PLUGIN_DISPLAY_NAME +
                      "\".</p>")
@PluginLicenseRestriction(moduleAffiliation = "KerberosAuth")
@Builder
@NoArgsConstructor
public class KerberosSpnegoErrorMapperFactory implements OneShotTargetApplicationConfig.ErrorMapperFactory {

  /**
   * Creates a new service and mapper on each call. wafConfig must be non-null and must supply a
   * non-null cookie name, which the mapper's constructor checks.
   */
  @Override
  public KerberosSpnegoErrorMapper newErrorMapper(AirlockGatewayConfig wafConfig) {
    LegacyKerberosService kerberosService = new LegacyKerberosServiceImpl(new Subject(), new KerberosValidateActionFactory());
    return new KerberosSpnegoErrorMapper(kerberosService, wafConfig.getControlCookieName());
  }
}
