/*
 * Groups the settings for an Airlock Microgateway in front of IAM into four extractor settings
 * objects: client IP, request ID, request URL and mTLS client certificate. Each one sits in an
 * optional plugin property whose declared default is that extractor's own settings class, and a
 * getter hands it back unchanged. The class implements both the login-app gateway marker interface
 * and GatewayConfig, so one instance can be passed where either type is expected. There is no
 * shared state beyond these fields, and no call order is required.
 */
package com.taldezo.iam.common.application.configuration.gateway;

import com.taldezo.iam.common.application.configuration.gateway.extractor.ClientIpExtractorConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.RequestIdExtractorConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.RequestMtlsClientCertificateExtractorConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.RequestUrlExtractorConfig;
import com.taldezo.iam.core.application.configuration.waf.GatewayConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Lombok's all-args constructor takes the four extractors in field order: client IP, request ID,
 * request URL, then mTLS certificate. The no-args constructor and the builder leave any field that
 * is not set as null.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        displayName = AirlockMicrogatewayConfig.AIRLOCK_MICROGATEWAY_SETTINGS_DISPLAY_NAME,
        description = "Configuration for Airlock Microgateway running in front of Airlock IAM. While active, IAM parses HTTP\n"
            + "request headers.")
public final class AirlockMicrogatewayConfig implements GatewayLoginappConfig, GatewayConfig {
  public static final String AIRLOCK_MICROGATEWAY_SETTINGS_DISPLAY_NAME =
      "Airlock Microgateway Settings";
  /**
   * Being a compile-time constant, this text can be placed directly in annotation attributes such
   * as a property description.
   */
  public static final String MICROGATEWAY_CONFIG_PROPERTY_DESRIPTION =
      "Settings regarding an Airlock Microgateway placed in front of Airlock IAM. If no settings are configured, extra\n"
          + "information from the Airlock Microgateway will not be available and it may be harder to correlate log messages\n"
          + "that are written to different log files.";

  /**
   * The default named here lives only in the annotation, so nothing in this class replaces a null
   * field with a ClientIpExtractorConfig.
   */
  @PluginProperty(
      optional = true,
      defaultValue = ClientIpExtractorConfig.class,
      displayName = "HTTP Request Client IP Extractor",
      description =
          "Extracts the client IP address from the incoming HTTP request. The request ID is written by the gateway in\n"
              + "front and is required by IAM in various places, e.g. when writing log files.")
  private ClientIpExtractorConfig clientIpExtractor;

  @PluginProperty(
      optional = true,
      defaultValue = RequestIdExtractorConfig.class,
      displayName = "HTTP Request ID Extractor",
      description =
          "Extracts the ID from the incoming HTTP request. The request ID is required by IAM in various\n"
              + "places, e.g. when writing log files.")
  private RequestIdExtractorConfig requestIdExtractor;

  @PluginProperty(
      optional = true,
      defaultValue = RequestUrlExtractorConfig.class,
      displayName = "HTTP Request URL Extractor",
      description =
          "Extracts the request URL as seen by the client from the incoming HTTP request. The request URL is required by IAM in various\n"
              + "places, e.g. when using OAuth 2.0.")
  private RequestUrlExtractorConfig requestUrlExtractor;

  /**
   * The builder method takes the field's name, requestMtlsClientCertExtractor, which differs from
   * the longer name of the hand-written getter.
   */
  @PluginProperty(
      optional = true,
      defaultValue = RequestMtlsClientCertificateExtractorConfig.class,
      displayName = "HTTP Request Client mTLS Certificate Extractor",
      description =
          "Extracts the mutual TLS client certificate from the incoming HTTP request. The client certificate is\n"
              + "required by IAM in various places, e.g. when using OAuth 2.0.")
  private RequestMtlsClientCertificateExtractorConfig requestMtlsClientCertExtractor;

  /**
   * Returns the stored reference as is, which may be null when the instance was built without it.
   */
  public ClientIpExtractorConfig getClientIpExtractor() {
    return clientIpExtractor;
  }

  public RequestIdExtractorConfig getRequestIdExtractor() {
    return requestIdExtractor;
  }

  public RequestUrlExtractorConfig getRequestUrlExtractor() {
    return requestUrlExtractor;
  }

  /**
   * Reads the mTLS extractor field despite the different spelling of the name.
   */
  public RequestMtlsClientCertificateExtractorConfig getRequestMtlsClientCertificateExtractor() {
    return requestMtlsClientCertExtractor;
  }
}
