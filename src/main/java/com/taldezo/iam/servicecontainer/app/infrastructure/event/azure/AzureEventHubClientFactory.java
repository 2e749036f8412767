/*
 * Builds a domain EventHubClient from connector settings. It configures an Event Hubs producer
 * with the namespace, hub name, transport and single-attempt retry options. It then adds either a
 * connection string or a token credential chosen from the authentication settings, plus optional
 * HTTP proxy options. The resulting producer and the partition key are wrapped in an
 * AzureEventHubClient, and the private constructor leaves the static method as the only entry
 * point.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.azure;

import static com.azure.core.amqp.AmqpTransportType.AMQP;
import static com.azure.core.amqp.AmqpTransportType.AMQP_WEB_SOCKETS;
import static java.net.InetSocketAddress.createUnresolved;
import static java.net.Proxy.Type.HTTP;
import static java.time.Duration.ofSeconds;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AmqpTransportType;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureAuthenticationSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureMessageBrokerConnectorSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureProxySettings;
import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubClient;
import com.azure.core.amqp.AmqpRetryOptions;
import com.azure.core.amqp.ProxyAuthenticationType;
import com.azure.core.amqp.ProxyOptions;
import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientCertificateCredentialBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.messaging.eventhubs.EventHubClientBuilder;

import java.io.File;
import java.net.Proxy;

public final class AzureEventHubClientFactory {

  public static EventHubClient eventHubClient(AzureMessageBrokerConnectorSettings settings) {
    // Zero retries with a 20 second try timeout means each operation is attempted once and fails
    // after at most 20 seconds.
    var retryOptions = new AmqpRetryOptions().setMaxRetries(0).setTryTimeout(ofSeconds(20));

    var client =
        new EventHubClientBuilder()
            .fullyQualifiedNamespace(settings.eventHubNamespace())
            .eventHubName(settings.eventHubName())
            .retryOptions(retryOptions)
            .transportType(
                settings.transportType() == AmqpTransportType.AMQP
                    ? AMQP
                    : AMQP_WEB_SOCKETS);

    // A connection string takes precedence: the authentication settings are only read when it is
    // null, so having both configured causes no conflict.
    if (settings.connectionString() != null) {
      client.connectionString(settings.connectionString());
    } else {
      client.credential(credential(settings.authentication()));
    }

    if (settings.proxySettings() != null) {
      client.proxyOptions(proxyConfiguration(settings.proxySettings()));
    }

    return new AzureEventHubClient(client.buildProducerClient(), settings.partitionKey());
  }

  private static ProxyOptions proxyConfiguration(AzureProxySettings proxySettings) {
    // The proxy address is created unresolved, so its host name is not looked up here.
    var internalProxySettings =
        new Proxy(
            HTTP, createUnresolved(proxySettings.host(), proxySettings.port()));

    return new ProxyOptions(
        ProxyAuthenticationType.valueOf(proxySettings.authenticationType().name()),
        internalProxySettings,
        proxySettings.user(),
        proxySettings.password());
  }

  private static TokenCredential credential(AzureAuthenticationSettings settings) {
    // Pattern switch on the settings subtype; a null argument makes the switch throw
    // NullPointerException, which is what happens when neither a connection string nor
    // authentication was given.
    return switch (settings) {
      case AzureAuthenticationSettings.DefaultAuthenticationSettings ignored ->
          new DefaultAzureCredentialBuilder().build();
      case AzureAuthenticationSettings.CertificateAuthenticationSettings(
              String tenantId,
              String clientId,
              File certificate,
              String password) ->
          new ClientCertificateCredentialBuilder()
              .tenantId(tenantId)
              .clientId(clientId)
              .pfxCertificate(certificate.getAbsolutePath())
              .clientCertificatePassword(password)
              .build();
      case AzureAuthenticationSettings.ClientSecretAuthenticationSettings(
              String tenantId,
              String clientId,
              String clientSecret) ->
          new ClientSecretCredentialBuilder()
              .tenantId(tenantId)
              .clientId(clientId)
              .clientSecret(clientSecret)
              .build();
      // Any other subtype fails with its simple class name in the message.
      default ->
          throw new FailureException(
              "Unsupported authentication type: %s".formatted(settings.getClass().getSimpleName()));
    };
  }

  private AzureEventHubClientFactory() {}
}
