/*
 * Immutable settings that say whether a certificate thumbprint should be added and under which
 * optional alias. The builder starts from explicit defaults, so unset fields stay empty or false.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import static lombok.AccessLevel.PRIVATE;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@AllArgsConstructor
@Builder(toBuilder = true)
@FieldDefaults(makeFinal = true, level = PRIVATE)
public final class CertificateThumbPrintConfig {
    Optional<String> certificateAlias;
    boolean addX5tThumbprint;
    boolean addX5tS256Thumbprint;

    /**
     * Lets callers skip loading a certificate when neither the SHA-1 nor the SHA-256 thumbprint
     * flag is set.
     */
    public boolean isAnyThumbprintRequired() {
        return addX5tThumbprint || addX5tS256Thumbprint;
    }

    // starts from an empty alias and no thumbprints
    public static CertificateThumbPrintConfigBuilder builder() {
        return new CertificateThumbPrintConfig(Optional.empty(), false, false).toBuilder();
    }

    public static CertificateThumbPrintConfig noCertificateThumbprints() {
        return CertificateThumbPrintConfig.builder().build();
    }

}
