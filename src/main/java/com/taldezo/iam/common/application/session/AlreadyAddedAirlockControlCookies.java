/*
 * Records control cookie values that have been added, so a caller can check whether a cookie with
 * the same value was already recorded.
 */
package com.taldezo.iam.common.application.session;

import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Set;

public class AlreadyAddedAirlockControlCookies {

    @Inject
    public AlreadyAddedAirlockControlCookies() {
    }

    /**
     * Cookies are compared only by their value string, so two distinct cookie objects with equal
     * values count as one.
     */
    private final Set<String> values = new HashSet<>();

    public void add(AirlockControlCookie cookie) {
        values.add(cookie.getCookieValue());
    }

    public boolean contains(AirlockControlCookie cookie) {
        return values.contains(cookie.getCookieValue());
    }
}
