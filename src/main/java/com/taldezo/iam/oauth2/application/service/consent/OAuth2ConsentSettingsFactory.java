/*
 * Turns consent configuration into domain consent settings. Local configuration yields default
 * local settings. Remote configuration is copied field by field, with URL strings parsed into URIs
 * and the validity number turned into a Duration in seconds. An empty Optional stays empty, and
 * any other configuration subtype fails with IllegalStateException. The class has only static
 * methods and cannot be instantiated.
 */
package com.taldezo.iam.oauth2.application.service.consent;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2LocalConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2RemoteConsentConfig;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentSettings;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2LocalConsentSettings;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2RemoteConsentSettings;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

public final class OAuth2ConsentSettingsFactory {

	public static Optional<OAuth2ConsentSettings> consentSettings(Optional<OAuth2ConsentConfig> consentConfig) {
		return consentConfig.map(OAuth2ConsentSettingsFactory::consentSettings);
	}

	public static OAuth2ConsentSettings consentSettings(OAuth2ConsentConfig consentConfig) {
		// A null consentConfig falls through to the else branch, where consentConfig.getClass()
		// throws NullPointerException instead of IllegalStateException.
		if (consentConfig instanceof OAuth2LocalConsentConfig) {
			return localConsentSettings();
		} else if (consentConfig instanceof OAuth2RemoteConsentConfig) {
			return remoteConsentSettings((OAuth2RemoteConsentConfig) consentConfig);
		} else {
			throw new IllegalStateException("Unknown OAuth 2.0 consent configuration: " + consentConfig.getClass());
		}
	}

	/**
	 * Local settings take nothing from the configuration, so the builder's defaults are used.
	 */
	private static OAuth2LocalConsentSettings localConsentSettings() {
		return OAuth2LocalConsentSettings.builder()
				.build();
	}

	/**
	 * A malformed URL makes URI.create throw IllegalArgumentException. Validity is read as
	 * seconds, so 300 becomes a five-minute Duration. The optional WAF credential is parsed into a
	 * Role only when it is present.
	 */
	private static OAuth2ConsentSettings remoteConsentSettings(OAuth2RemoteConsentConfig remoteConsentConfig) {
		return OAuth2RemoteConsentSettings
				.builder()
				.remoteConsentUri(URI.create(remoteConsentConfig.getRemoteConsentUrl()))
				.signer(remoteConsentConfig.getSigner())
				.encrypter(remoteConsentConfig.getEncrypter())
				.validity(Duration.ofSeconds(remoteConsentConfig.getValidity()))
				.callbackUri(URI.create(remoteConsentConfig.getCallbackUrl()))
				.verifier(remoteConsentConfig.getVerifier())
				.decrypter(remoteConsentConfig.getDecrypter())
				.wafCredential(remoteConsentConfig.wafCredential().map(Role::parseRole))
				.build();
	}

	/**
	 * Throwing here also blocks reflective instantiation, keeping the class static-only.
	 */
	private OAuth2ConsentSettingsFactory() {
		throw new AssertionError();
	}
}
