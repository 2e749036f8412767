package com.taldezo.iam.factor.domain.model.fido;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Known sets (also known as attestation statement formats (ASF)).
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public enum FidoKnownAttestationStatementFormat {

    /** The {@code packed} attestation statement format. */
    PACKED("packed"),
    /** The {@code tpm} attestation statement format. */
    TPM("tpm"),
    /** The {@code android-key} attestation statement format. */
    ANDROID_KEY("android-key"),
    /** The {@code android-safetynet} attestation statement format. */
    ANDROID_SAFETYNET("android-safetynet"),
    /** The {@code fido-u2f} attestation statement format. */
    FIDO_U2F("fido-u2f");

    /** Identifier of this attestation statement format. */
    private final String identifier;

    /**
     * Finds an {@linkplain FidoKnownAttestationStatementFormat ASF} by its assigned identifier.
     *
     * @param identifier the identifier of the searched attestation statement format
     *
     * @return the {@link Optional} holding the found attestation statement format or the {@link Optional} is {@link Optional#empty()}
     */
    public static Optional<FidoKnownAttestationStatementFormat> attestationStatementFormat(String identifier) {
        // Matching is exact and case-sensitive, so "Packed" finds nothing. A null identifier
        // yields empty rather than throwing, since equals(null) is false. The identifiers are all
        // distinct, so findAny can match at most one constant.
        return Stream.of(values())
                .filter(knownFormat -> knownFormat.identifier.equals(identifier))
                .findAny();
    }
}
