/*
 * Guice private module that turns the Core service config into settings, an HTTP client and a
 * request factory. A provider method builds the concrete settings record. configure links the
 * shared settings interface and the request factory interface to the Core implementations and
 * exposes both. Code outside the module therefore sees only these bindings and the two exposed
 * provider results.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.ssi.application.configuration.procivis.ProcivisCoreSsiServiceConfig;
import com.taldezo.iam.ssi.domain.service.procivis.ProcivisCoreSsiServiceSettings;
import com.taldezo.iam.ssi.domain.service.procivis.ProcivisSsiServiceSettings;
import com.taldezo.iam.ssi.infrastructure.rest.ProcivisCoreRequestFactory;
import com.taldezo.iam.ssi.infrastructure.rest.ProcivisRequestFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.io.IOException;
import java.security.GeneralSecurityException;

@ModuleForConfig(ProcivisCoreSsiServiceConfig.class)
public final class ProcivisCoreSsiServiceModule extends PrivateModule {

  @Provides
  @Exposed
  ProcivisCoreSsiServiceSettings provideProcivisSsiServiceSettings(
      ProcivisCoreSsiServiceConfig config) {
    // Config values are copied positionally, so their order must match the record components.
    return new ProcivisCoreSsiServiceSettings(
        config.getProcivisUrl(),
        config.getOrganizationId(),
        config.getIssuerVerifierDid(),
        config.getIssuanceProtocol(),
        config.getVerificationProtocol());
  }

  @Provides
  @Exposed
  HttpClient provideHttpClient(ProcivisCoreSsiServiceConfig config) {
    try {
      return config.getHttpClient().createHttpClientForDomainClasses();
    } catch (GeneralSecurityException | IOException e) {
      // Security or I/O failures while building the client are rethrown unchecked as
      // FailureException when the client is first injected.
      throw new FailureException(e);
    }
  }

  @Override
  protected void configure() {
    // Any consumer asking for ProcivisRequestFactory receives the Core implementation.
    bind(ProcivisRequestFactory.class).to(ProcivisCoreRequestFactory.class);
    expose(ProcivisRequestFactory.class);

    // Resolves through the exposed settings provider above, so the interface key and the concrete
    // key yield values built from the same config.
    bind(ProcivisSsiServiceSettings.class).to(ProcivisCoreSsiServiceSettings.class);
    expose(ProcivisSsiServiceSettings.class);
  }
}
