/*
 * Checked exception for failed authentications. Its four constructors mirror those of Exception,
 * so a message and a cause can each be kept or left out.
 */
package com.taldezo.iam.core.misc.authen;

/**
 * Signals that an authenticator could not carry out an authentication, for example because a back end failed or the input was not usable.
 */
public class AuthenticatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticatorException() {
        super();
    }

    public AuthenticatorException(String message) {
        super(message);
    }

    public AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticatorException(Throwable cause) {
        super(cause);
    }
}
