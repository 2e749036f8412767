/*
 * Pairs a header name with a format choice for reading the mTLS client certificate. Its default
 * header is the constant declared below, and its default format is PEM.
 */
package com.taldezo.iam.common.application.configuration.gateway.extractor;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configures extraction of an X.509 client certificate from an HTTP request.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "HTTP Request mTLS Client Certificate Extractor",
    description =
        "Extracts the mutual TLS (mTLS) client certificate of the incoming HTTP request.\n"
            + "<p>The plugin allows certificates to be extracted from various request headers.</p>")
public final class RequestMtlsClientCertificateExtractorConfig {

  /**
   * The default has to be a compile-time constant to appear in the annotation, and the same text
   * is repeated as the first example value.
   */
  public static final String DEFAULT_REQUEST_MTLS_CLIENT_CERTIFICATE_HEADER_NAME =
      "X-Forwarded-mTLS-Client-Cert";

  /**
   * The validation regex is shared with the other header-name properties. The example
   * x-forwarded-client-cert is the header that goes with the XFCC format, so changing the header
   * usually means choosing a matching format.
   */
  @StringProperty(
      optional = true,
      defaultValue = DEFAULT_REQUEST_MTLS_CLIENT_CERTIFICATE_HEADER_NAME,
      exampleValues = {"X-Forwarded-mTLS-Client-Cert", "X-SSL-Client-Cert", "x-forwarded-client-cert"},
      validationRegex = ClientIpExtractorConfig.HTTP_HEADER_NAME_REGEX,
      displayName = "HTTP Header Name",
      description =
          "HTTP header name whose value contains the mTLS X.509 client certificate.\n"
              + "<p>The HTTP header name must be identical to the configured HTTP header name on the proxy in front of IAM.\n"
              + "HTTP header names are case-insensitive. The first value of the first header received is considered.\n"
              + "The received header value is extracted using the configured extraction format.</p>\n"
              + "<p>The HTTP header name consists of any visible ASCII characters except delimiters \"(),/:;<=>?@[\\]{}\".</p>")
  private String httpHeaderName;

  /**
   * This field is typed by the marker interface, so it can hold either the PEM or the XFCC format
   * object. PEM is declared as the default, but the field stays null when it is not set through
   * Lombok.
   */
  @PluginProperty(
      optional = true,
      defaultValue = ClientCertificatePemExtractionFormatConfig.class,
      description =
          "Defines the expected format that the mTLS X.509 client certificate is provided in the specified HTTP header.")
  private ClientCertificateExtractionFormatConfig extractionFormat;

  public String getHttpHeaderName() {
    return httpHeaderName;
  }

  /**
   * Callers can tell the format by the runtime type of the returned object, since neither format
   * class has any fields.
   */
  public ClientCertificateExtractionFormatConfig getExtractionFormat() {
    return extractionFormat;
  }
}
