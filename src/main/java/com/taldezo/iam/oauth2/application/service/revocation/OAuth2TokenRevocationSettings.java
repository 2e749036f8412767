/*
 * Immutable holder of the client authentication method for token revocation, created through a
 * static factory and read through a fluent accessor; the factory rejects a null method.
 */
package com.taldezo.iam.oauth2.application.service.revocation;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@AllArgsConstructor(staticName = "oAuth2TokenRevocationSettings")
public final class OAuth2TokenRevocationSettings {

	@Getter
	@Accessors(fluent = true)
	@NonNull
	private final ClientAuthenticationMethod clientAuthenticationMethod;
}
