/*
 * Converts an HttpSignatureAlgorithm into a verifier SignatureAlgorithm, and the Optional result
 * lets an implementation report that no counterpart exists.
 */
package com.taldezo.iam.core.domain.model.http.signature.algorithm;

import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureAlgorithm;
import com.taldezo.iam.core.domain.model.http.signature.verifier.SignatureAlgorithm;

import java.util.Optional;

@FunctionalInterface
public interface HttpSignatureAlgorithmMapper {

	Optional<SignatureAlgorithm> mappedAlgorithm( HttpSignatureAlgorithm httpSignatureAlgorithm );

}
