package com.taldezo.iam.common.api.domain.model.cookie;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Enum for some common cookie 'SameSite'-policies.
 */
@AllArgsConstructor
public enum KnownSameSitePolicy implements SameSitePolicy {
    /**
     * Send the cookie only from the site it originated. <br>
     * For details see <a href="https://web.dev/samesite-cookie-explained/">https://web.dev/samesite-cookie-explained/</a>
     */
    STRICT("Strict"),

    /**
     * Send the cookie for cross origin get request only. <br>
     * For details see <a href="https://web.dev/samesite-cookie-explained/">https://web.dev/samesite-cookie-explained/</a>
     */
    LAX("Lax"),

    /**
     * Send the cookie with all requests, including cross-site ones. <br>
     * For details see <a href="https://web.dev/samesite-cookie-explained/">https://web.dev/samesite-cookie-explained/</a>
     */
    NONE("None"),

    /**
     * Used internally. At runtime the "undefined" case gets resolved.
     */
    UNDEFINED(null);

    /**
     * Null only for UNDEFINED; the other constants hold the exact SameSite spellings "Strict",
     * "Lax" and "None".
     */
    @Nullable
    @Getter
    @Accessors(fluent = true)
    private final String sameSiteValue;

}
