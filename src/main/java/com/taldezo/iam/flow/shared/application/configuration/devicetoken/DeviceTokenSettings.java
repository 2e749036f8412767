/*
 * Holds the device token settings and turns two raw configured values into the forms callers use.
 * The validity in days becomes a Duration, and the algorithm names become a set of JwsAlgorithmEc
 * values. There is no class-level getter, so only tokenDataProvider has a generated getter. The
 * other two fields are reached solely through the converting methods. Lombok adds the no-argument
 * and all-argument constructors and a builder.
 */
package com.taldezo.iam.flow.shared.application.configuration.devicetoken;

import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Plugin(
	description = "<p>Configures device token registration and authentication</p>"
		+ "<p>Allows devices (e.g. mobile apps on smart phones) "
		+ "to register a public key (after successful authentication) and use the key for later authentication."
		+ "<br/></p>"
		+ "<p>For example, this can be used as follows: when logging in for the first time "
		+ "using the mobile app, the user authenticates using the password and a second factor. "
		+ "After this initial login, the mobile app registers its public key and obtains a device token. "
		+ "For later logins, the user authenticates using password only. "
		+ "The second factor can be omitted as long as the app has the device token.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "DeviceToken")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DeviceTokenSettings {
	/**
	 * This is the only field with a Lombok getter, which returns it as stored. If it was never
	 * set, that getter returns null.
	 */
	@Getter
	@PluginProperty(
		description = "Token data provider used to load and store device token data.",
		optional = false,
		globalPluginReference = "globalTokenDataProvider"
	)
	private TokenDataProvider tokenDataProvider;

	/**
	 * Stored as plain names. getAllowedSignatureAlgorithms converts them to JwsAlgorithmEc values
	 * on each call, and no getter exposes the list itself.
	 */
	@StringListProperty(
		description = "Allowed signature algorithms that can be used to authenticate with the device.",
		optional = true,
		minElements = 1,
		defaultValue = {"ES256", "ES256K", "ES384", "ES512"},
		exampleElements = {"ES256", "ES256K", "ES384", "ES512"},
		allowedValues = {"ES256", "ES256K", "ES384", "ES512"}
	)
	private List<String> allowedSignatureAlgorithms;

	/**
	 * No getter returns this int directly. Callers read it as a Duration through getTokenValidity.
	 * An instance built without setting it holds 0.
	 */
	@IntegerProperty(
		description = "<p>The validity period of a \"binding\", i.e. the amount of time "
			+ "a registered key is accepted for authentication after it has been registered. "
			+ "Afterwards, a registered key is no more accepted for authentication and a new key must be registered."
			+ "</p><p>The validity is only relevant when the device token is registered. "
			+ "When using a device token, the expiry date that was computed at registration time is relevant.</p>",
		displayName = "Token Validity [days]",
		defaultValue = 30,
		minValue = 1,
		optional = true,
		exampleValues = {5, 30, 90, 365, 730}
	)
	private int tokenValidityDays;

	/**
	 * Converts whole days with Duration.ofDays. For example, the default 30 becomes a Duration of
	 * 720 hours, and an unset field of 0 gives a zero Duration.
	 */
	public Duration getTokenValidity() {
		return Duration.ofDays(tokenValidityDays);
	}

	/**
	 * Resolves each name with JwsAlgorithmEc.valueOf and builds a new set on every call, so
	 * duplicate names collapse into one element. No name is filtered out before or after valueOf,
	 * so whatever valueOf does with an unknown name reaches the caller. A null list makes stream()
	 * throw NullPointerException.
	 */
	public Set<JwsAlgorithmEc> getAllowedSignatureAlgorithms() {
		return this.allowedSignatureAlgorithms.stream()
			.map(JwsAlgorithmEc::valueOf)
			.collect(Collectors.toSet());
	}

}
