package com.taldezo.iam.core.misc.authen;

/**
 * A marker interface for an {@code AuthenticationStep} that is a second authentication step.
 */
public interface SecondAuthenticationStep extends AuthenticationStep {
}
