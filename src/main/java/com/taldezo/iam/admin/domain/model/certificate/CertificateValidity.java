/*
 * Holds the optional start and end dates of a certificate and checks them against the current
 * time, skipping any missing bound.
 */
package com.taldezo.iam.admin.domain.model.certificate;

import java.util.Date;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class CertificateValidity {
    private final Optional<Date> notBefore;
    private final Optional<Date> notAfter;

    /**
     * Both bounds are inclusive: a time equal to notBefore or notAfter counts as valid, because
     * only strictly before or after fails.
     */
    public boolean isValid() {
        final var now = new Date();
        if (notBefore.isPresent()) {
            if (now.before(notBefore.get())) {
                return false;
            }
        }
        return !(notAfter.isPresent() && now.after(notAfter.get()));
    }
}
