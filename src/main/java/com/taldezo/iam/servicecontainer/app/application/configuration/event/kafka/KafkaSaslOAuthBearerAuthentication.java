/*
 * Turns client-credentials OAuth settings into the Kafka client properties for SASL/OAUTHBEARER.
 * asKafkaProperties writes the record's client ID, secret, optional scope and token endpoint URL
 * next to the Kafka login classes that fetch the token with them.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import java.util.Properties;

import lombok.Builder;
import lombok.NonNull;

import org.apache.kafka.common.security.oauthbearer.ClientCredentialsJwtRetriever;
import org.apache.kafka.common.security.oauthbearer.ClientJwtValidator;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;

@Builder
public record KafkaSaslOAuthBearerAuthentication(
    @NonNull String clientId,
    @NonNull String clientSecret,
    String scope,
    @NonNull String tokenEndpointUrl
) implements KafkaSettings {

  @Override
  public Properties asKafkaProperties() {
    var props = new Properties();

    props.put("sasl.mechanism", KafkaProducerAuthenticationConfig.SaslMechanism.OAUTHBEARER.value());
    // Kafka loads these handlers by class name, so names rather than instances are stored.
    props.put("sasl.login.callback.handler.class", OAuthBearerLoginCallbackHandler.class.getName());
    props.put("sasl.oauthbearer.jwt.validator.class", ClientJwtValidator.class.getName());
    props.put("sasl.oauthbearer.jwt.retriever.class", ClientCredentialsJwtRetriever.class.getName());
    props.put("sasl.jaas.config", "%s required;".formatted(OAuthBearerLoginModule.class.getName()));

    // Additional required config
    props.put("sasl.oauthbearer.client.credentials.client.id", clientId);
    props.put("sasl.oauthbearer.client.credentials.client.secret", clientSecret);
    // Properties rejects null values, so a null or blank scope is left out; e.g. scope "  " yields
    // no sasl.oauthbearer.scope key.
    if (scope != null && !scope.isBlank()) {
      props.put("sasl.oauthbearer.scope", scope);
    }
    props.put("sasl.oauthbearer.token.endpoint.url", tokenEndpointUrl);

    return props;
  }

}
