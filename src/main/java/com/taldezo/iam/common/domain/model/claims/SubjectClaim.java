/*
 * A string claim whose name is fixed to "sub"; callers supply only the value.
 */
package com.taldezo.iam.common.domain.model.claims;

public final class SubjectClaim extends StringClaim {

	private static final String SUBJECT_CLAIM_NAME = "sub";

	public SubjectClaim(final String value) {
		super(SUBJECT_CLAIM_NAME, value);
	}
}
