/*
 * Record wrapping a non-blank InResponseTo value, and toString returns the raw value.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import org.apache.commons.lang3.Validate;

public record Saml2InResponseTo(String value) {

	public Saml2InResponseTo {
		Validate.notBlank(value);
	}

	@Override
	public String toString() {
		return value;
	}

}
