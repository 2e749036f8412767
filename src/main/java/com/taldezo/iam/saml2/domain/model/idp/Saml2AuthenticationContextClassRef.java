package com.taldezo.iam.saml2.domain.model.idp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * A wrapper for saml2 authentication context class ref.
 */
@EqualsAndHashCode
public final class Saml2AuthenticationContextClassRef {

	/**
	 * Equality and hash code depend only on this string, so two instances with the same id are
	 * equal.
	 */
	private final String id;

	private Saml2AuthenticationContextClassRef(String id) {
		// Throws NullPointerException for null and IllegalArgumentException for empty or
		// whitespace-only input, so every instance holds a non-blank id.
		Validate.notBlank(id);
		this.id = id;
	}

	/**
	 * create an {@link Saml2AuthenticationContextClassRef} with given id.
	 *
	 * @param id for the {@link Saml2AuthenticationContextClassRef}
	 * @return a {@link Saml2AuthenticationContextClassRef} instance with given id
	 * @throws NullPointerException     when id is {@code null}.
	 * @throws IllegalArgumentException when id is blank
	 */
	public static Saml2AuthenticationContextClassRef authenticationContext(String id) {
		return new Saml2AuthenticationContextClassRef(id);
	}

	public String value() {
		return id;
	}
	
	@Override
	public String toString() {
		return id;
	}
}
