package com.taldezo.iam.core.misc.authen;

/**
 * A second-step authenticator that is always selectable.
 */
public interface AlwaysSelectableAuthenticator extends Authenticator, SecondAuthenticationStep {
    // nothing beyond the inherited methods
}
