/*
 * Consent outcomes, each paired with a lowercase identifier for string form.
 */
package com.taldezo.iam.oauth2.domain.model.consent;

import java.util.Arrays;
import java.util.Optional;

public enum OAuth2ConsentStatus {

	GRANTED("granted"),
	DENIED("denied"),
	UNDECIDED("undecided"),

	;

	private final String status;

	private OAuth2ConsentStatus(String status) {
		this.status = status;
	}

	/**
	 * Matches identifiers exactly and case-sensitively, so "Granted" or null yields an empty
	 * Optional rather than an exception.
	 */
	public static Optional<OAuth2ConsentStatus> getStatusForIdentifier(String identifier) {
		return Arrays.stream(OAuth2ConsentStatus.values())
			.filter(entry -> entry.status.equals(identifier))
			.findFirst();
	}

	/**
	 * Only GRANTED counts, so DENIED and UNDECIDED both give false.
	 */
	public boolean isGranted() {
		return this.equals(GRANTED);
	}

	public String getStatus() {
		return status;
	}

}
