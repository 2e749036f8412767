package com.taldezo.iam.saml2.domain.model.sp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * SAML2 MetaAlias of an SP, used to uniquely identify a SP.
 */
@EqualsAndHashCode
public final class Saml2SpMetaAlias {

	private final String id;

	/**
	 * Null or blank aliases fail Validate.notBlank, so every instance holds a non-blank value.
	 */
	private Saml2SpMetaAlias(String id) {
		Validate.notBlank(id);
		this.id = id;
	}

	public static Saml2SpMetaAlias spMetaAlias(String id) {
		return new Saml2SpMetaAlias(id);
	}

	public String value() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}

}
