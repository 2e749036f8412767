/*
 * Creates integration loggers for a given class, switching them on or off from the OAuth2
 * authorization server configuration.
 */
package com.taldezo.iam.login.rest.infrastructure.service;

import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class OAuth2IntegrationLoggerFactoryImpl implements IntegrationLoggerFactory {

	private final Provider<OAuth2AuthorizationServerConfigSpec> config;

	@Inject
	public OAuth2IntegrationLoggerFactoryImpl(Provider<OAuth2AuthorizationServerConfigSpec> config) {
		this.config = config;
	}

	@Override
	public IntegrationLogger create(Class<?> clazz) {
		// The configuration is read through the provider on every call, so the enabled flag comes
		// from the configuration current at the time each logger is created.
		return IntegrationLogger.getLogger(clazz, config.get().isIntegrationLogEnabled());
	}
}
