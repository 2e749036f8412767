/*
 * Identifies one SP-initiated SSO flow by wrapping a GenericSaml2Id. With the constructor private,
 * callers either parse an existing string or generate a fresh ID through the two factories. value
 * and toString both return the wrapped ID's string.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.saml2.domain.model.GenericSaml2Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * ID of a SP-Initiated SAML2 SSO flow.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = PRIVATE)
public final class Saml2SpInitiatedSsoId {
	private final GenericSaml2Id id;

	public static Saml2SpInitiatedSsoId parseSpInitiatedSsoId(String value) {
		return new Saml2SpInitiatedSsoId(GenericSaml2Id.parseId(value));
	}

	public static Saml2SpInitiatedSsoId newSpInitiatedSsoId() {
		return new Saml2SpInitiatedSsoId(GenericSaml2Id.newId());
	}

	public String value() {
		return id.value();
	}

	@Override
	public String toString() {
		return id.value();
	}
}
