package com.taldezo.iam.saml2.domain.model.sp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * SAML2 Entity ID of an IDP or SP, used to uniquely identify an application within the IAM.
 */
@EqualsAndHashCode
public final class Saml2SpEntityId {

	private final String id;

	/**
	 * Null or blank IDs fail Validate.notBlank, so every instance holds a non-blank value.
	 */
	private Saml2SpEntityId(String id) {
		Validate.notBlank(id);
		this.id = id;
	}

	public static Saml2SpEntityId spEntityId(String id) {
		return new Saml2SpEntityId(id);
	}

	public String value() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}

}
