/*
 * Turns an algorithm name from a signature's algorithm parameter into a lowercased canonical name
 * plus, for one of nine known names, the matching verifier algorithm. Instances come only from the
 * static factory, since the generated constructor is private. Unknown names still produce an
 * instance, with an empty signatureAlgorithm, and equality compares both the name and that
 * mapping.
 */
package com.taldezo.iam.core.domain.model.http.signature;

import com.taldezo.iam.core.domain.model.http.signature.verifier.KnownSignatureAlgorithms;
import com.taldezo.iam.core.domain.model.http.signature.verifier.SignatureAlgorithm;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Canonical representation of an HTTP signature algorithm. E.g. rsa-sha512.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpSignatureAlgorithm {

    /**
     * All keys are lowercase, so lookups succeed only after the factory has lowercased the input;
     * the nine entries cover rsa, dsa and ecdsa, each with sha256, sha384 and sha512.
     */
    private final static Map<String, KnownSignatureAlgorithms> KNOWN_SPI_NAME_MAPPING =
            ImmutableMap.<String, KnownSignatureAlgorithms> builder()
                    .put("rsa-sha256", KnownSignatureAlgorithms.SHA256_WITH_RSA)
                    .put("rsa-sha384", KnownSignatureAlgorithms.SHA384_WITH_RSA)
                    .put("rsa-sha512", KnownSignatureAlgorithms.SHA512_WITH_RSA)
                    .put("dsa-sha256", KnownSignatureAlgorithms.SHA256_WITH_DSA)
                    .put("dsa-sha384", KnownSignatureAlgorithms.SHA384_WITH_DSA)
                    .put("dsa-sha512", KnownSignatureAlgorithms.SHA512_WITH_DSA)
                    .put("ecdsa-sha256", KnownSignatureAlgorithms.SHA256_WITH_ECDSA)
                    .put("ecdsa-sha384", KnownSignatureAlgorithms.SHA384_WITH_ECDSA)
                    .put("ecdsa-sha512", KnownSignatureAlgorithms.SHA512_WITH_ECDSA).build();

    /**
     * Lowercase name of the HTTP signature algorithm, e.g. "rsa-sha512".
     */
    @NonNull
    private final String name;

    /**
     * Optional representation that can be used to verify HTTP signatures. If this algorithm type is not supported yet,
     * Optional.empty() is returned.
     */
    @NonNull
    private final Optional<SignatureAlgorithm> signatureAlgorithm;

    public static HttpSignatureAlgorithm httpSignatureAlgorithm(@NonNull String algorithm) {
        // Lowercasing comes before the lookup, so "RSA-SHA512" becomes "rsa-sha512" and maps to
        // SHA512_WITH_RSA, while "hmac-sha256" keeps its name and gets an empty mapping.
        String name = algorithm.toLowerCase(Locale.ENGLISH);
        Optional<SignatureAlgorithm> signatureAlgorithm = Optional.ofNullable(KNOWN_SPI_NAME_MAPPING.get(name));
        return new HttpSignatureAlgorithm(name, signatureAlgorithm);
    }

}
