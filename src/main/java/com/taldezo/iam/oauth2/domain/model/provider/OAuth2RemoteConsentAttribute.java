/*
 * Holds the redirect URL and token for consent handled elsewhere, and converts both to and from a
 * MapifiedValues map under two fixed keys.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import lombok.Data;
import lombok.NonNull;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

@Data
public final class OAuth2RemoteConsentAttribute implements Mapifiable {

	private static final String REDIRECT_URL_KEY = "redirectUrl";
	private static final String TOKEN_KEY = "token";

	/**
	 * Lombok adds null checks for both fields to the generated constructor, so demapify throws if
	 * either value read from the map is null.
	 */
	@NonNull
	private final String redirectUrl;
	@NonNull
	private final String token;

	public MapifiedValues mapify() {
		return mapifiedValues()
				.put(REDIRECT_URL_KEY, redirectUrl)
				.put(TOKEN_KEY, token)
				.build();
	}

	public static OAuth2RemoteConsentAttribute demapify(MapifiedValues demapifiedValues) {
		return new OAuth2RemoteConsentAttribute(
				demapifiedValues.get(REDIRECT_URL_KEY),
				demapifiedValues.get(TOKEN_KEY));
	}

}
