/*
 * Immutable record pairing a context data key with its value. The value is typed Object, so
 * readers must check which form it holds.
 */
package com.taldezo.iam.common.domain.service.sso;

/**
 * One context data entry taken from an SSO ticket: the context data key and its value, either a
 * single string or a list of strings.
 */
public record ContextDataEntry(String key, Object value) {

    /**
     * Factory that passes both arguments through unchecked.
     */
    public static ContextDataEntry contextData(String key, Object value) {
        return new ContextDataEntry(key, value);
    }
}
