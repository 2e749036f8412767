/*
 * Private module for the Desk variant. From the Desk config it builds settings, an HTTP client and
 * an access-token value provider, and it binds the shared settings and request factory interfaces
 * to the Desk implementations. Unlike the Core module, it carries no organization ID. It
 * additionally exposes a ValueProvider<String> resolved from the configured token provider plugin.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.ssi.application.configuration.procivis.ProcivisDeskSsiServiceConfig;
import com.taldezo.iam.ssi.domain.service.procivis.ProcivisDeskSsiServiceSettings;
import com.taldezo.iam.ssi.domain.service.procivis.ProcivisSsiServiceSettings;
import com.taldezo.iam.ssi.infrastructure.rest.ProcivisDeskRequestFactory;
import com.taldezo.iam.ssi.infrastructure.rest.ProcivisRequestFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.io.IOException;
import java.security.GeneralSecurityException;

@ModuleForConfig(ProcivisDeskSsiServiceConfig.class)
public final class ProcivisDeskSsiServiceModule extends PrivateModule {

  @Provides
  @Exposed
  ProcivisDeskSsiServiceSettings provideProcivisSsiServiceSettings(
      ProcivisDeskSsiServiceConfig config) {
    // Four values, copied in record component order. No organization ID exists for this variant.
    return new ProcivisDeskSsiServiceSettings(
        config.getProcivisUrl(),
        config.getIssuerVerifierDid(),
        config.getIssuanceProtocol(),
        config.getVerificationProtocol());
  }

  @Provides
  @Exposed
  HttpClient provideHttpClient(ProcivisDeskSsiServiceConfig config) {
    try {
      return config.getHttpClient().createHttpClientForDomainClasses();
    } catch (GeneralSecurityException | IOException e) {
      // A client that cannot be built makes injection fail with FailureException instead of a
      // checked exception.
      throw new FailureException(e);
    }
  }

  @Provides
  @Exposed
  ValueProvider<String> provideAccessTokenProvider(
      ProcivisDeskSsiServiceConfig config, PluginConfigToLogic toLogic) {
    // The plugin mapper turns the configured provider config into its runtime logic. Which
    // implementation results depends entirely on that config.
    return toLogic.getLogic(config.getAccessTokenProvider());
  }

  @Override
  protected void configure() {
    // Consumers of ProcivisRequestFactory get the Desk implementation when this module is
    // installed.
    bind(ProcivisRequestFactory.class).to(ProcivisDeskRequestFactory.class);
    expose(ProcivisRequestFactory.class);

    // Delegates to the settings provider method, so both settings keys return records built from
    // the Desk config.
    bind(ProcivisSsiServiceSettings.class).to(ProcivisDeskSsiServiceSettings.class);
    expose(ProcivisSsiServiceSettings.class);
  }
}
