/*
 * Immutable client id value that can only be built through oAuth2AuthClientId; Lombok's NonNull
 * check throws NullPointerException on a null id.
 */
package com.taldezo.iam.oauth2.api.domain.model.clientauthentication;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2AuthClientId {

	@NonNull
	String id;

	public static OAuth2AuthClientId oAuth2AuthClientId(String id) {
		return new OAuth2AuthClientId(id);
	}

	@Override
	public String toString() {
		return id;
	}

	/**
	 * Exact, case-sensitive comparison; a null otherId yields false.
	 */
	public boolean hasId(String otherId) {
		return id.equals(otherId);
	}

}
