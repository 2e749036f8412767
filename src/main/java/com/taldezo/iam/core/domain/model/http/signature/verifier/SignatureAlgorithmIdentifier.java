package com.taldezo.iam.core.domain.model.http.signature.verifier;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * <p>
 * Identifies an algorithm to verify a signature, e.g. "hs2019", "sha256withRsa", and so on. 
 * Comparison with another identifier is case-insensitive, eg. identifiers must match if
 * both contain the same normalized algorithm identifier
 * </p>
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@Accessors(fluent = true)
public class SignatureAlgorithmIdentifier {
	
	@NonNull
	private String identifier;
	
	public static SignatureAlgorithmIdentifier signatureAlgorithmIdentifier(String identifier) {
		return new SignatureAlgorithmIdentifier(identifier);
	}
	
	/**
	 * Keeps the input order and any duplicates. A null collection throws on stream().
	 */
	public static Collection<SignatureAlgorithmIdentifier> signatureAlgorithmIdentifiers(Collection<String> identifiers) {
		return identifiers.stream()
								.map(SignatureAlgorithmIdentifier::signatureAlgorithmIdentifier)
								.collect(Collectors.toList());
	}

	/**
	 * Compare this instance with another identifier (case-insensitive)
	 * @param other the other identifier
	 * @return true if both contain the same (case-insensitive) normalized identifier
	 */
	public boolean matches(@NonNull SignatureAlgorithmIdentifier other) {
		// "hs2019" matches "HS2019", but nothing is trimmed, so " hs2019" does not match.
		return identifier.equalsIgnoreCase(other.identifier);
	}

}
