/*
 * Lists the accepted COSE algorithm identifiers, each constant carrying its numeric COSE id,
 * exposed through the Lombok getter getId.
 */
package com.taldezo.iam.factor.domain.model.fido;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Provides an enumeration of supported CoseAlgorithmIdentifiers.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public enum SupportedCoseAlgorithmIdentifier {

	ES256(-7), 
	EDDSA(-8), 
	RS256(-257);

	private final long id;
}
