/*
 * Carries extra info either as a plain list or as an already encrypted string, never both. It
 * exposes the value and format name to send.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

@Getter
public final class ExtraInfos {

    private final List<ExtraInfo> extraInfos;
    private final Optional<String> encryptedExtraInfos;

    private ExtraInfos(List<ExtraInfo> extraInfos, Optional<String> encryptedExtraInfos) {
        this.extraInfos = extraInfos;
        this.encryptedExtraInfos = encryptedExtraInfos;
    }

    /**
     * A null string gives the same state as emptyExtraInfos, so the format falls back to plain.
     */
    public static ExtraInfos encryptedExtraInfos(@Nullable String encryptedExtraInfos) {
        return new ExtraInfos(Collections.emptyList(), Optional.ofNullable(encryptedExtraInfos));
    }

    public static ExtraInfos plainExtraInfos(List<ExtraInfo> extraInfos) {
        return new ExtraInfos(extraInfos, Optional.empty());
    }

    public static ExtraInfos emptyExtraInfos() {
        return new ExtraInfos(Collections.emptyList(), Optional.empty());
    }

    private ExtraInfoFormat getFormat() {
        if (encryptedExtraInfos.isPresent()) {
            return ExtraInfoFormat.JWE;
        } else {
            return ExtraInfoFormat.PLAIN_TEXT_ARRAY;
        }
    }

    /**
     * Null for plain arrays, and "jwe" when an encrypted string is present.
     */
    public String getSerializationFormat() {
        return getFormat().equals(ExtraInfoFormat.PLAIN_TEXT_ARRAY) ? null : getFormat().getValue();
    }

    /**
     * Returns the encrypted string if present, otherwise the list, which may be empty. orElseThrow
     * cannot fire, because presence is checked first.
     */
    public Object getValue() {
        if (encryptedExtraInfos.isPresent()) {
            return getEncryptedExtraInfos().orElseThrow();
        } else {
            return extraInfos;
        }
    }
}
