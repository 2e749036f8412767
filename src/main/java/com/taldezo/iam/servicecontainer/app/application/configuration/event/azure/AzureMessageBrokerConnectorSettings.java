package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import jakarta.annotation.Nullable;

import lombok.Builder;

/** Azure connector settings. */
@Builder
public record AzureMessageBrokerConnectorSettings(
		String eventHubNamespace,
		String eventHubName,

		@Nullable
		AzureAuthenticationSettings authentication,

		@Nullable
		String connectionString,

		AmqpTransportType transportType,

		@Nullable
		AzureProxySettings proxySettings,

		@Nullable
		String partitionKey) {}
