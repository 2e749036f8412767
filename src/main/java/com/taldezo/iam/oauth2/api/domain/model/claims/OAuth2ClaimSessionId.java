package com.taldezo.iam.oauth2.api.domain.model.claims;

/**
 * Wrapper for a sessionId that is relevant for OAuth2 claims. This is mostly used by oauth2 claims extractors to
 * extract data bound to a session.
 */
public interface OAuth2ClaimSessionId {

	/**
	 * Returns the wrapped session identifier as a plain string.
	 */
	String getId();

}
