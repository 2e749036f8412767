package com.taldezo.iam.saml2.domain.model.idp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * A wrapper for a string, representing a session index.
 */
@EqualsAndHashCode
public final class Saml2FederationSessionIndex {

	/**
	 * Equality and hash code depend only on this string.
	 */
	private final String sessionIndex;

	private Saml2FederationSessionIndex(String sessionIndex) {
		// Rejects null with NullPointerException and empty or whitespace-only values with
		// IllegalArgumentException, so every instance holds a non-blank index.
		Validate.notBlank(sessionIndex);
		this.sessionIndex = sessionIndex;
	}

	public String value() {
		return sessionIndex;
	}

	@Override
	public String toString() {
		return sessionIndex;
	}

	/**
	 * Create a {@link Saml2FederationSessionIndex} with given value.
	 *
	 * @param value the session index
	 * @return a {@link Saml2FederationSessionIndex} instance with given value
	 * @throws NullPointerException     when value is {@code null}.
	 * @throws IllegalArgumentException when value is blank
	 */
	public static Saml2FederationSessionIndex saml2FederationSessionIndex(String value) {
		return new Saml2FederationSessionIndex(value);
	}

}
