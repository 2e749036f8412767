/*
 * Holds a Kafka producer's SASL/PLAIN username and password as a configurable plugin and converts
 * them on demand into a KafkaSaslPlainAuthentication record, which produces the Kafka properties.
 * Fields are filled via the no-argument constructor or the builder, and nothing is checked until
 * getKafkaSettings runs.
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
 * SASL/PLAIN authentication for Kafka.
 * <p>
 * For more information, see <a href="https://kafka.apache.org/41/security/authentication-using-sasl/">Authentication using SASL</a>.
 * </p>
 */
@Plugin(
    displayName = "Kafka SASL Plain (Username/Password) Authentication",
    description = """
        SASL/PLAIN authentication for Kafka.
        <p>
        For more information, see <a href="https://kafka.apache.org/41/security/authentication-using-sasl/">Authentication using SASL</a>.
        </p>
        """
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class KafkaSaslPlainAuthenticationConfig implements KafkaProducerAuthenticationConfig {

  @StringProperty(
      optional = false,
      description = """
          The username for SASL/PLAIN authentication.
          """
  )
  private String username;
  /**
   * Both *_PROPERTY constants equal the names of the fields they follow.
   */
  public static final String SASL_PLAIN_USERNAME_PROPERTY = "username";

  @StringProperty(
      optional = false,
      description = """
          The password for SASL/PLAIN authentication.
          """,
      isSensitive = true
  )
  private String password;
  public static final String SASL_PLAIN_PASSWORD_PROPERTY = "password";

  public KafkaSettings getKafkaSettings() {
    return KafkaSaslPlainAuthentication.builder()
        .username(username)
        .password(password)
        .build();
  }
}
