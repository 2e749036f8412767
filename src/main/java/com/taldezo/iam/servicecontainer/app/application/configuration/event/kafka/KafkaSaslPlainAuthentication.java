/*
 * Builds the Kafka client properties for SASL/PLAIN: the mechanism plus one JAAS line naming
 * PlainLoginModule with the escaped username and password, both required non-null by @NonNull.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import java.util.Properties;

import lombok.Builder;
import lombok.NonNull;

import org.apache.kafka.common.security.plain.PlainLoginModule;

@Builder
public record KafkaSaslPlainAuthentication(
    @NonNull String username,
    @NonNull String password
) implements KafkaSettings {

  @Override
  public Properties asKafkaProperties() {
    var props = new Properties();

    props.put("sasl.mechanism", KafkaProducerAuthenticationConfig.SaslMechanism.PLAIN.value());

    // E.g. password a"b ends up as password="a\"b" inside the JAAS line.
    var saslJaasConfig = "%s required username=\"%s\" password=\"%s\";"
        .formatted(PlainLoginModule.class.getName(), escapeJaasValue(username), escapeJaasValue(password));
    props.put("sasl.jaas.config", saslJaasConfig);

    return props;
  }

  // Escapes backslashes and quotes so the value stays within its quoted JAAS option
  private static String escapeJaasValue(String value) {
    // Backslashes must be doubled first; the other order would double the backslash added before a
    // quote, turning a"b into a\\"b, which ends the value early.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

}
