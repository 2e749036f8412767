package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.core.misc.authen.Authentee;

import jakarta.annotation.Nonnull;

/**
 * Value class representing the positive part of the result of an authentication operation
 * without actual IdP processing.
 */
public final class AuthenticationSuccessful extends AuthenticationResult {

    private final Authentee authentee;

    public AuthenticationSuccessful(@Nonnull Authentee authentee) {
        super();
        this.authentee = authentee;
    }

    @Override
    public Authentee getAuthentee() {
        return authentee;
    }

    @Override
    public boolean authenticationSucceeded() {
        // requiresMoreSteps keeps the base value false, so getDescription yields "login
        // successful".
        return true;
    }
}
