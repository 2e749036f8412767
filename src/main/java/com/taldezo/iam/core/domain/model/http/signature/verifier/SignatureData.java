/*
 * Wraps raw signature bytes in a value object exposed through the fluent data() accessor; the
 * factory rejects a null array before the private constructor runs.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Simple wrapper for signature bytes.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Accessors(fluent = true)
public class SignatureData {

	byte[] data;
	
	public static SignatureData signatureData(byte[] data ) {
		Objects.requireNonNull(data);
		return new SignatureData(data);
	}

}
