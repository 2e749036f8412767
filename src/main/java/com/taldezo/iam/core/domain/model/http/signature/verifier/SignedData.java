/*
 * Holds the bytes a signature covers, built from a string encoded as UTF-8, so the same text
 * yields the same bytes whatever the platform default charset is.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Simple wrapper for signed bytes.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Accessors(fluent = true)
public class SignedData {

	byte[] data;
	
	public static SignedData sigendDataFromUTF8String(String data ) {
		Objects.requireNonNull(data);
		return new SignedData(data.getBytes(StandardCharsets.UTF_8));
	}

}
