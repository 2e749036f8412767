/*
 * Holds a Kafka producer's OAuth client-credentials settings as a configurable plugin and turns
 * them into a KafkaSaslOAuthBearerAuthentication record, which then yields the Kafka properties.
 * The annotated fields are filled through the no-argument constructor or the builder, and
 * getKafkaSettings copies all four into a new record on each call. Fields marked optional = false
 * are declared required, but this class does not check them itself, so a missing value surfaces
 * only when getKafkaSettings runs.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * SASL/OAUTHBEARER authentication for Kafka.
 * <p>
 * For more information, see <a href="https://kafka.apache.org/41/security/authentication-using-sasl/">Authentication using SASL</a>.
 * </p>
 */
@Plugin(
    displayName = "Kafka SASL OAuth 2.0 Client Credential Grant Authentication",
    description = """
        SASL/OAUTHBEARER authentication for Kafka.
        <p>
        <b>Note:</b> The token endpoint URL must be explicitly allowed via Java Opts, in the instance.properties file (this is enforced by the library),
        e.g. <code>iam.java.opts=-Dorg.apache.kafka.sasl.oauthbearer.allowed.urls=https://localhost:8443/auth-login/rest/oauth2/authorization-servers/local-iam-as/token</code>
        </p>
        <p>
        For more information, see <a href="https://kafka.apache.org/41/security/authentication-using-sasl/">Authentication using SASL</a>.
        </p>
        """
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class KafkaSaslOAuthBearerAuthenticationConfig implements KafkaProducerAuthenticationConfig {

  @StringProperty(
      optional = false,
      description = """
          The client ID for SASL/OAUTHBEARER authentication.
          <p>
          Related Kafka producer property: <code>sasl.oauthbearer.client.credentials.client.id</code>
          </p>
          """,
      exampleValues = {"airlock-iam-kafka-oauth-client", "49e162ab-156b-40d9-a6ab-1934b7ceec3d"},
      displayName = "Client ID")
  private String clientId;
  /**
   * Each *_PROPERTY constant holds the exact name of the field above it, so a renamed field and
   * its constant stay in step only if both are changed together.
   */
  public static final String SASL_OAUTHBEARER_CLIENT_ID_PROPERTY = "clientId";

  @StringProperty(
      optional = false,
      description = """
          The client secret for SASL/OAUTHBEARER authentication.
          <p>
          Related Kafka producer property: <code>sasl.oauthbearer.client.credentials.client.secret</code>
          </p>
          """,
      isSensitive = true)
  private String clientSecret;
  public static final String SASL_OAUTHBEARER_CLIENT_SECRET_PROPERTY = "clientSecret";

  /**
   * The only optional field; it may stay null or blank, in which case no scope property reaches
   * Kafka.
   */
  @StringProperty(
      optional = true,
      description = """
          The scope for SASL/OAUTHBEARER authentication.
          <p>
          Related Kafka producer property: <code>sasl.oauthbearer.scope</code>
          </p>
          """,
      exampleValues = "my-application-scope")
  private String scope;
  public static final String SASL_OAUTHBEARER_SCOPE_PROPERTY = "scope";

  /**
   * Passed on unchanged; this class makes no URL format check.
   */
  @StringProperty(
      optional = false,
      description = """
          The token endpoint URL for SASL/OAUTHBEARER authentication.
          <p>
          <b>Note:</b> The token endpoint URL must be explicitly allowed via Java Opts, in the instance.properties file (this is enforced by the library),
          e.g. <code>iam.java.opts=-Dorg.apache.kafka.sasl.oauthbearer.allowed.urls=https://localhost:8443/auth-login/rest/oauth2/authorization-servers/local-iam-as/token</code>
          </p>
          <p>
          Related Kafka producer property: <code>sasl.oauthbearer.token.endpoint.url</code>
          </p>
          """,
      exampleValues = "https://example.com/oauth2/v1/token",
      displayName = "Token Endpoint URL"
  )
  private String tokenEndpointUrl;
  public static final String SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL_PROPERTY = "tokenEndpointUrl";

  public KafkaSettings getKafkaSettings() {
    return KafkaSaslOAuthBearerAuthentication.builder()
        .clientId(clientId)
        .clientSecret(clientSecret)
        .scope(scope)
        .tokenEndpointUrl(tokenEndpointUrl)
        .build();
  }
}
