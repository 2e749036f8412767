package com.taldezo.iam.saml2.domain.model.idp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * A wrapper for idp entity id.
 */
@EqualsAndHashCode
public final class Saml2IdpEntityId {

	private final String id;

	private Saml2IdpEntityId(String id) {
		// Null fails with NullPointerException and blank input with IllegalArgumentException.
		// Instances with the same id string are equal.
		Validate.notBlank(id);
		this.id = id;
	}

	/**
	 * Create a {@link Saml2IdpEntityId} with given id.
	 *
	 * @param id for the {@link Saml2IdpEntityId} instance
	 * @return a {@link Saml2IdpEntityId} instance with given id
	 * @throws NullPointerException     when id is {@code null}.
	 * @throws IllegalArgumentException when id is blank
	 */
	public static Saml2IdpEntityId idpEntityId(String id) {
		return new Saml2IdpEntityId(id);
	}

	public String value() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
