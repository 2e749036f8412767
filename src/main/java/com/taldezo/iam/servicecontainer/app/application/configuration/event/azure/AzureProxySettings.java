package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import lombok.Builder;

/** Holds Azure proxy configuration. */
@Builder
public record AzureProxySettings(
		String host,
		Integer port,
		ProxyAuthenticationType authenticationType,
		String user,
		String password) {}
