/*
 * Failure type for Airlock 2FA authentication errors, built through the public constructors or the
 * static factories; a message combined with a cause is available only through the factory, because
 * that constructor is private.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

public final class Airlock2FAAuthenticationException extends FailureException {

    private Airlock2FAAuthenticationException(final String message, final Throwable cause) {

        super(message, cause);

    }

    public Airlock2FAAuthenticationException(final String message) {

        super(message);

    }

    public Airlock2FAAuthenticationException(final Throwable cause) {

        super(cause);

    }

    /**
     * Only way for outside code to supply both a message and a cause.
     */
    @SuppressWarnings("squid:rspec-6355")
    public static Airlock2FAAuthenticationException airlock2FAAuthenticationException(
        final String message,
        final Throwable cause) {

        return new Airlock2FAAuthenticationException(message, cause);

    }

    @SuppressWarnings("squid:rspec-6355")
    public static Airlock2FAAuthenticationException airlock2FAAuthenticationException(final String message) {

        return new Airlock2FAAuthenticationException(message);

    }

}
