/*
 * Static helpers that sort error entries by HTTP status range and build a quoted log string keyed
 * by the entry's id.
 */
package com.taldezo.iam.base.infrastructure.error;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.google.common.base.Strings;

import java.util.Optional;

public final class ErrorDatas {

    private ErrorDatas() {
        // Prevent instantiation
    }

    /**
     * A null status counts as neither 4xx nor 5xx, so both checks return false for it.
     */
    public static boolean is4xxStatus(ErrorData errorData) {
        Integer status = errorData.getStatus();
        return status != null && status >= 400 && status <= 499;
    }

    public static boolean is5xxStatus(ErrorData errorData) {
        Integer status = errorData.getStatus();
        return status != null && status >= 500 && status <= 599;
    }

    /**
     * Returns empty when the id is null or empty. A blank code is left out. Example: id
     * "1234:5678", status 500, code "X" gives "\"1234:5678 HTTP Status: 500 Code: X\"".
     */
    public static Optional<String> asString(ErrorData errorData) {
        if (Strings.isNullOrEmpty(errorData.getId())) {
            return Optional.empty();
        }

        String errorString = errorData.getId();
        Integer status = errorData.getStatus();
        if (status != null) {
            errorString += " HTTP Status: " + status;
        }
        String code = errorData.getCode();
        if (code != null && !code.isBlank()) {
            errorString += " Code: " + code;
        }

        return Optional.of("\"" + errorString + "\"");
    }
}
