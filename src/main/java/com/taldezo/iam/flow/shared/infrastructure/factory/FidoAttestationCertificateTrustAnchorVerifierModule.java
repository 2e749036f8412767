/*
 * Guice private module that builds the FIDO certificate chain verifier and exposes it to the rest
 * of the injector. The verifier is made from the config's key store and maximum chain length plus
 * the injected time provider.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.factor.application.configuration.fido.FidoAttestationCertificateTrustVerifierConfig;
import com.taldezo.iam.factor.domain.model.fido.CertificateChainVerifier;
import com.taldezo.iam.factor.infrastructure.service.fido.CertificateChainVerifierFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(FidoAttestationCertificateTrustVerifierConfig.class)
public class FidoAttestationCertificateTrustAnchorVerifierModule extends PrivateModule {

  @Exposed
  @Provides
  CertificateChainVerifier provideCertifcateChainVerifer(
          FidoAttestationCertificateTrustVerifierConfig config, TimeProvider timeProvider) {
    // No scope is declared, so the factory runs again for each injection and builds a new
    // verifier.
    return CertificateChainVerifierFactory.certificateChainVerifier(
            config.getKeyStore(), timeProvider, config.getMaximumCertificateChainLength());
  }

  @Override
  protected void configure() {
  }
}
