/*
 * Lists the credential states a credential response can report.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import lombok.Getter;

public enum CredentialState {

	CREATED("CREATED"),
	PENDING("PENDING"),
	OFFERED("OFFERED"),
	ACCEPTED("ACCEPTED"),
	REJECTED("REJECTED"),
	SUSPENDED("SUSPENDED"),
	REVOKED("REVOKED"),
	ERROR("ERROR");

	/**
	 * Each value equals its constant's name, so value and name() agree for every state.
	 */
	@Getter
	private final String value;

	CredentialState(final String value) {
		this.value = value;
	}
}
