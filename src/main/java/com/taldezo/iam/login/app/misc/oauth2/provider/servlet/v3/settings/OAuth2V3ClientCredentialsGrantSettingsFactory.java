/*
 * Builds a client credentials grant token reader from configuration. The configured signature's
 * verification information supplies an algorithm and a certificate, which become a
 * certificate-based JWT signature verifier. That verifier is then paired with an integration
 * logger inside the reader.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.signature.JwtAccessTokenPrivateKeySignature;
import com.taldezo.iam.oauth2.domain.model.clientcredentialsgrant.DefaultOAuth2ClientCredentialsGrantTokenFactory;
import com.taldezo.iam.oauth2.domain.service.clientcredentialsgrant.DefaultOAuth2ClientCredentialsGrantTokenReader;

public final class OAuth2V3ClientCredentialsGrantSettingsFactory {
  private OAuth2V3ClientCredentialsGrantSettingsFactory() {}

  /**
   * Each call builds a new verifier and a new reader. The integration log flag is handed unchanged
   * to IntegrationLogger.getLogger.
   */
  public static DefaultOAuth2ClientCredentialsGrantTokenReader clientCredentialsGrantTokenReader(
      OAuth2ClientCredentialsGrantConfig config, boolean isIntegrationLogEnabled) {
    JwtAccessTokenPrivateKeySignature signature = config.getSignature();
    SignatureVerificationInformation signatureVerificationInformation =
        signature.getSignatureVerificationInformation();
    // The certificate builder is used, so signatures are checked against the configured
    // certificate with the configured algorithm.
    JwtSignatureVerifierImpl signatureVerifier =
        JwtSignatureVerifierImpl.certificateBuilder()
            .signatureAlgorithm(signatureVerificationInformation.getAlgorithm())
            .certificate(signatureVerificationInformation.getCertificate())
            .build();
    return DefaultOAuth2ClientCredentialsGrantTokenReader.builder()
        .logger(
            IntegrationLogger.getLogger(
                DefaultOAuth2ClientCredentialsGrantTokenFactory.class, isIntegrationLogEnabled))
        .signatureVerifier(signatureVerifier)
        .build();
  }
}
