/*
 * Immutable settings for handling OpenID Connect code grant requests, created only through the
 * Lombok builder because the all-args constructor is private; fluent getters expose each field
 * under its own name.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.domain.model.Issuer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class DefaultOpenIDConnectCodeGrantRequestHandlerSettings implements OpenIDConnectCodeGrantRequestHandlerSettings {

	/**
	 * Lombok's null check throws NullPointerException at build time when this or claimIssuer is
	 * missing.
	 */
	@NonNull
	private final OAuth2CodeGrantRequestHandlerSettings oauthSettings;
	private final boolean isIntegrationLogEnabled;
	@NonNull
	private final Issuer claimIssuer;

}
