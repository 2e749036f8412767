/*
 * Defines the filter property names username, locked, last-successful-login and
 * last-login-attempt.
 */
package com.taldezo.iam.common.application.query;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class QueryParameters {

    public static final String USERNAME = "username";
    public static final String LOCKED = "locked";
    public static final String LATEST_SUCCESSFUL_LOGIN = "last-successful-login";
    public static final String LATEST_LOGIN_ATTEMPT = "last-login-attempt";

    private QueryParameters() {
        // Do not instantiate
    }

    /**
     * Builds a new Guava immutable set of all four names on each call, and any attempt to modify
     * it throws UnsupportedOperationException.
     */
    public static Set<String> getReservedParameters() {
        return ImmutableSet.of(
            USERNAME,
            LOCKED,
            LATEST_SUCCESSFUL_LOGIN,
            LATEST_LOGIN_ATTEMPT);
    }
}
