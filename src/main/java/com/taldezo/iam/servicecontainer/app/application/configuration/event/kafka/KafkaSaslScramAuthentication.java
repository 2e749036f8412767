/*
 * Builds the Kafka client properties for SASL/SCRAM from a hash algorithm, username and password,
 * all non-null by @NonNull. asKafkaProperties maps the algorithm to the matching SCRAM mechanism
 * and writes a JAAS line naming ScramLoginModule with escaped credentials, laid out like the PLAIN
 * record.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import java.util.Properties;

import lombok.Builder;
import lombok.NonNull;

import org.apache.kafka.common.security.scram.ScramLoginModule;

@Builder
public record KafkaSaslScramAuthentication(
    @NonNull ScramHashAlgorithm hashAlgorithm,
    @NonNull String username,
    @NonNull String password
) implements KafkaSettings {

  @Override
  public Properties asKafkaProperties() {
    // The switch has no default, so the compiler demands a case for every ScramHashAlgorithm
    // constant; a new constant stops compilation until it is mapped here.
    var saslMechanism = switch (hashAlgorithm) {
      case SHA_256 -> KafkaProducerAuthenticationConfig.SaslMechanism.SCRAM_SHA_256;
      case SHA_512 -> KafkaProducerAuthenticationConfig.SaslMechanism.SCRAM_SHA_512;
    };

    var props = new Properties();

    props.put("sasl.mechanism", saslMechanism.value());

    var saslJaasConfig = "%s required username=\"%s\" password=\"%s\";"
        .formatted(ScramLoginModule.class.getName(), escapeJaasValue(username), escapeJaasValue(password));
    props.put("sasl.jaas.config", saslJaasConfig);

    return props;
  }

  // Escapes backslashes and quotes so the value stays within its quoted JAAS option
  private static String escapeJaasValue(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
