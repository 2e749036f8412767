/*
 * Immutable record of a removed role and its reason, parsed from one cookie value.
 */
package com.taldezo.iam.common.domain.model.session;

/**
 * A role that the gateway removed from the session, with the reason it gave. In the environment
 * cookie each removed role reads "role" or "role:reason", like the other gateway cookie values
 * that carry a name and its details separated by ':'.
 */
public record RemovedRole(String roleName, String reason) {

    /**
     * Example: "admin:IdleTimeout" gives role "admin" with reason "IdleTimeout"; "admin" alone
     * gives an empty reason.
     */
    public static RemovedRole parse(String value) {
        // A null value throws NullPointerException here.
        String trimmed = value.trim();
        // Only the first colon splits, so "admin:a:b" gives reason "a:b". Parts are not trimmed
        // after the split.
        int separator = trimmed.indexOf(':');
        if (separator < 0) {
            return new RemovedRole(trimmed, "");
        }
        return new RemovedRole(trimmed.substring(0, separator), trimmed.substring(separator + 1));
    }
}
