package com.taldezo.iam.common.domain.model.gateway;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.application.configuration.gateway.extractor.ClientCertificateXfccExtractionFormatConfig;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.security.certificate.CertificateIO;

import jakarta.inject.Inject;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * {@link ClientCertificateExtractionFormat} to read the client certificate from an XFCC HTTP header
 * that contains a PEM-encoded, URL-encoded certificate together with some metadata.
 *
 * <p>If more than one XFCC key-value pair is present only the first value for the "Cert" key will
 * be used as mTLS client certificate.
 *
 * <p>Uses {@link CertificateIO} to decode the certificate into an {@link X509Certificate}.
 */
@LogicForConfig(ClientCertificateXfccExtractionFormatConfig.class)
public final class ClientCertificateXfccExtractionFormat
    implements ClientCertificateExtractionFormat {

  /**
   * The separators nest in this order: ',' between XFCC values, ';' between the elements of one
   * value, and '=' between key and value.
   */
  private static final String XFCC_SEPARATOR = ",";

  private static final String XFCC_ELEMENT_SEPARATOR = ";";

  private static final String XFCC_KEY_VALUE_SEPARATOR = "=";

  private static final String XFCC_CERT_KEY = "Cert";

  @Inject
  public ClientCertificateXfccExtractionFormat() {}

  @Override
  public ClientTlsCertificate extractCertificate(String headerValue) {
    try {
      final String[] xfccValues = headerValue.split(XFCC_SEPARATOR);
      // Elements are flattened in header order, so the first Cert wins. For example,
      // 'By=a;Cert=x,Cert=y' yields 'x'. Elements are trimmed and the key prefix ignores case, so
      // ' cert=x' also matches. The value is the text between the first and second '=', and it is
      // URL-decoded before parsing.
      final Optional<String> pemCert =
          Arrays.stream(xfccValues)
              .map(xfccValue -> xfccValue.split(XFCC_ELEMENT_SEPARATOR))
              .flatMap(Arrays::stream)
              .map(String::trim)
              .filter(xfccElement -> Strings.CI.startsWith(xfccElement, XFCC_CERT_KEY))
              .map(xfccElement -> xfccElement.split(XFCC_KEY_VALUE_SEPARATOR))
              .map(
                  keyValuePair -> {
                    if (keyValuePair.length < 2) {
                      throw new IllegalArgumentException("missing \"Cert\" value.");
                    }
                    return keyValuePair[1];
                  })
              .map(UrlUtils::urlDecode)
              .findFirst();

      // No matching element, which includes an empty header value, gives an invalid certificate
      // rather than an exception.
      if (pemCert.isEmpty()) {
        return ClientTlsCertificate.invalidClientTlsCertificate(
            "Tried to read mTLS certificate from XFCC header but it failed - missing \"Cert\" key.");
      }
      final var x509Certificate = CertificateIO.certificateFromPemString(pemCert.get());
      return ClientTlsCertificate.validClientTlsCertificate(x509Certificate);
    } catch (CertificateException | ParseException | IllegalArgumentException e) {
      // The message names the XFCC header so it can be told apart from the PEM format's failure
      // text.
      return ClientTlsCertificate.invalidClientTlsCertificate(
          "Tried to read mTLS certificate from XFCC header but it failed - " + e.getMessage());
    }
  }
}
