package com.taldezo.iam.core.misc.authen;

/**
 * A handle to an authentication session object as returned by an authenticator.
 */
public interface AuthenticationSession {
    // Marker interface to be filled by internal "real" typesafe implementations
}
