/*
 * String-backed identifier for consent records, obtainable only through the static factories
 * because the constructor is private; generateOAuth2ConsentId draws a random UUID.
 */
package com.taldezo.iam.oauth2.domain.model.consent;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@Value
public class OAuth2ConsentId implements Identity<OAuth2Consent> {

	@NonNull
	String id;

	public static OAuth2ConsentId oAuth2ConsentId(String id) {
		return new OAuth2ConsentId(id);
	}

	public static OAuth2ConsentId generateOAuth2ConsentId() {
		return oAuth2ConsentId(UUID.randomUUID().toString());
	}

	/**
	 * Returns the bare id rather than Lombok's Value-style field dump.
	 */
	@Override
	public String toString() {
		return this.asString();
	}

	public String asString() {
		return id;
	}

}
