package com.taldezo.iam.core.misc.authen;

/**
 * A marker interface for authenticators executed in the first authentication step.
 */
public interface FirstAuthenticationStep extends AuthenticationStep {
    // no more methods
}
