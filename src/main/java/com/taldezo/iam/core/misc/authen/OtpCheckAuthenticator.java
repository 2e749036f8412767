package com.taldezo.iam.core.misc.authen;

/**
 * A second-step authenticator that verifies a one-time secret provided by the user.
 */
public interface OtpCheckAuthenticator extends SecondAuthenticationStep {
}
