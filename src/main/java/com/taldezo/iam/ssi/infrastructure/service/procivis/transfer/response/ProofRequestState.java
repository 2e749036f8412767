/*
 * Lists the states a proof request can be in, each carrying a string value.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public enum ProofRequestState {

	/**
	 * Each value string equals its constant name, so getValue() and name() return the same text.
	 */
	CREATED("CREATED"), PENDING("PENDING"), REQUESTED("REQUESTED"), ACCEPTED("ACCEPTED"), REJECTED("REJECTED"),
	ERROR("ERROR");

	String value;

}
