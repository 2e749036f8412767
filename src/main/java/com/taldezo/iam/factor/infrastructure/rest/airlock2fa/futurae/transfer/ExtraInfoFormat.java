/*
 * Wire names for the two extra info formats: a plain JSON array or JWE.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import lombok.Getter;

public enum ExtraInfoFormat {

    PLAIN_TEXT_ARRAY("plain_text_array"),
    JWE("jwe");

    @Getter
    private final String value;

    ExtraInfoFormat(String value) {
        this.value = value;
    }
}
