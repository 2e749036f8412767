/*
 * Carries the authorization request URI as step result data and converts it to and from a
 * MapifiedValues map under a single key.
 */
package com.taldezo.iam.oauth2.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import java.net.URI;

import lombok.NonNull;
import lombok.Value;

@Value
public class OAuth2AuthorizationUri implements StepResultData {

	private static final String AUTHORIZATION_REQUEST_URI_KEY = "authorizationRequestUri";

	@NonNull
	URI authorizationRequestUri;

	/**
	 * Stores the URI through toASCIIString, so any non-ASCII characters are percent-encoded before
	 * they go into the map.
	 */
	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(AUTHORIZATION_REQUEST_URI_KEY, this.authorizationRequestUri.toASCIIString())
				.build();
	}

	public static OAuth2AuthorizationUri demapify(final MapifiedValues values) {
		// The cast fails with ClassCastException if the stored value is not a String, and
		// URI.create throws IllegalArgumentException on a malformed string.
		return new OAuth2AuthorizationUri(URI.create((String) values.get(AUTHORIZATION_REQUEST_URI_KEY)));
	}
}
