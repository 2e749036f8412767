/*
 * Turns a header value into a ClientTlsCertificate. It URL-decodes the value, parses the result as
 * one PEM certificate with CertificateIO, and wraps it as valid. If decoding or parsing fails, the
 * caller gets an invalid certificate carrying a message instead of an exception.
 */
package com.taldezo.iam.common.domain.model.gateway;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.application.configuration.gateway.extractor.ClientCertificatePemExtractionFormatConfig;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.security.certificate.CertificateIO;

import jakarta.inject.Inject;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;

/**
 * {@link ClientCertificateExtractionFormat} to read the client certificate from a HTTP header that
 * contains a single PEM-encoded, URL encoded certificate
 *
 * <p>Uses {@link CertificateIO} to decode the certificate into an {@link X509Certificate}.
 */
@LogicForConfig(ClientCertificatePemExtractionFormatConfig.class)
public final class ClientCertificatePemExtractionFormat
    implements ClientCertificateExtractionFormat {

  @Inject
  public ClientCertificatePemExtractionFormat() {}

  @Override
  public ClientTlsCertificate extractCertificate(String headerValue) {
    try {
      final var pemString = UrlUtils.urlDecode(headerValue);
      final var x509Certificate = CertificateIO.certificateFromPemString(pemString);
      return ClientTlsCertificate.validClientTlsCertificate(x509Certificate);
    } catch (CertificateException | ParseException | IllegalArgumentException e) {
      // IllegalArgumentException is caught along with the two checked parse exceptions, so every
      // failure listed here becomes an invalid certificate. Its message is the fixed prefix
      // followed by the exception's own message.
      return ClientTlsCertificate.invalidClientTlsCertificate(
          "Tried to read URL encoded PEM mTLS certificate from header but it failed - "
              + e.getMessage());
    }
  }
}
