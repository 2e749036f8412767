/*
 * Identifies an SP SSO continuation by wrapping a GenericSaml2Id. The constructor is private, so
 * an instance comes either from parsing a string or from generating a new ID.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.saml2.domain.model.GenericSaml2Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * ID of a SAML2 SP SSO continuation.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = PRIVATE)
public final class Saml2SpSsoContinuationId {
	private final GenericSaml2Id id;
	public static Saml2SpSsoContinuationId parseSsoContinuationId(String value) {
		return new Saml2SpSsoContinuationId(GenericSaml2Id.parseId(value));
	}

	public static Saml2SpSsoContinuationId newSsoContinuationId() {
		return new Saml2SpSsoContinuationId(GenericSaml2Id.newId());
	}

	/**
	 * value and toString both return the wrapped ID's string form.
	 */
	public String value() {
		return id.value();
	}

	@Override
	public String toString() {
		return id.value();
	}
}
