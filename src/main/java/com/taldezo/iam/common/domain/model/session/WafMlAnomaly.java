/*
 * Enumerates anomaly outcomes that are parsed from a cookie value.
 */
package com.taldezo.iam.common.domain.model.session;

import java.util.Arrays;
import java.util.Locale;

public enum WafMlAnomaly {

    NORMAL,
    ANOMALOUS,
    @Deprecated REDEEMED,
    EXCEPTION;

    /**
     * Matching ignores case, so "Anomalous" yields ANOMALOUS; an unknown value or null matches
     * nothing, and orElseThrow then throws NoSuchElementException.
     */
    public static WafMlAnomaly parseAnomaly(String anomalyCookieValue) {
        return Arrays.stream(values())
                .filter(mlAnomaly -> mlAnomaly.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(anomalyCookieValue))
                .findFirst()
                .orElseThrow();
    }
}
