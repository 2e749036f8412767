package com.taldezo.iam.common.api.domain.model.cookie;

import jakarta.annotation.Nullable;

/**
 * SameSite policy of a cookie.
 *
 * <ul>
 * <li>Strict</li>
 * <li>Lax</li>
 * <li>None</li>
 * </ul>
 *
 * @see https://web.dev/articles/samesite-cookies-explained
 */
public interface SameSitePolicy {

    /**
     * Returns the value used in the header: 'Set-Cookie:';.
     *
     * @return A string representation.
     */
    @Nullable
    String sameSiteValue();
}
