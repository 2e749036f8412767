/*
 * Builds a KerberosSpnegoCredentialExtractor for a one-shot target application. Its two properties
 * are injected by the plugin framework or set through the builder. newExtractor then creates a
 * fresh Kerberos service from the configured Kerberos settings and combines it with the caller's
 * gateway config and the transformer list. Each call produces a new service and extractor; nothing
 * is cached between calls.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.login.app.misc.configuration.KerberosConfig;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.login.application.service.kerberos.ConfigLoggingInfo;
import com.taldezo.iam.login.application.service.kerberos.KerberosValidateActionFactory;
import com.taldezo.iam.login.application.service.kerberos.LegacyKerberosService;
import com.taldezo.iam.login.application.service.kerberos.LegacyKerberosServiceImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Extracts the username from the Kerberos SPNEGO header.
 */
@Plugin(displayName = "Kerberos SPNEGO Extractor",
        description = "Extracts the username from the Kerberos SPNEGO header.")
@PluginLicenseRestriction(moduleAffiliation = "KerberosAuth")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KerberosSpnegoCredentialExtractorFactory implements OneShotTargetApplicationConfig.CredentialExtractorFactory {
  public static final String PLUGIN_DISPLAY_NAME = "Kerberos SPNEGO Extractor";

  /**
   * Required; newExtractor reads the service subject, principal and keytab file from it.
   */
  @PluginProperty(description = "The Kerberos SPNEGO settings to use.", optional = false)
  private KerberosConfig kerberosConfig;

  /**
   * Passed as is to the extractor, whose public constructor rejects null. Leaving the list empty
   * means usernames are not transformed.
   */
  @PluginListProperty(
          description = "Username transformers may transform the username to log in using different user ids. " +
                        "<br />For further details please refer to the documentation of the username transformer plugins.",
          optional = true)
  private List<UsernameTransformer> usernameTransformers;

  /**
   * Needs kerberosConfig to be set. The service subject is passed to the service directly, while
   * the principal and keytab file are wrapped together in a ConfigLoggingInfo.
   */
  @Override
  public KerberosSpnegoCredentialExtractor newExtractor(AirlockGatewayConfig wafConfig) {
    LegacyKerberosService kerberosService = new LegacyKerberosServiceImpl(
            kerberosConfig.getServiceSubject(),
            new KerberosValidateActionFactory(),
            new ConfigLoggingInfo(kerberosConfig.getServicePrincipal(), kerberosConfig.getKeytabFile()));

    return new KerberosSpnegoCredentialExtractor(kerberosService, wafConfig, usernameTransformers);
  }
}
