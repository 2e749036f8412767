package com.taldezo.iam.oauth2.domain.model.client;

/**
 * Enumeration of standard ID Token claims.
 */
public enum OpenIdConnectClaim {
	/** Claim audience. */
	AUDIENCE("aud"),
	/** Claim authorized party. */
	AUTHORIZED_PARTY("azp"),
	/** Claim issuer identifier. */
	ISSUER_IDENTIFIER("iss"),
	/** Claim expiration time. */
	EXPIRATION_TIME("exp"),
	/** Claim Subject identifier. */
	SUBJECT_IDENTIFIER("sub"),
	/** Claim nonce. */
	NONCE("nonce"),
	/** Claim {@code jwt} issue time. */
	JWT_ISSUE_TIME("iat"),
	/** Claim authentication time. */
	AUTHENTICATION_TIME("auth_time"),
	/** Claim authentication context class reference. */
	ACR("acr");

	/**
	 * The claim name exactly as it appears in the ID token, such as "aud" or "auth_time".
	 */
	private final String claimName;

	/**
	 * Constructor.
	 * @param name the claim name
	 */
	OpenIdConnectClaim(String name) {
		claimName = name;
	}

	public String getClaimName() {
		return claimName;
	}
}
