package com.taldezo.iam.core.misc.tokenverifier;

/**
 * Signals that an exception occurred during hard or soft token verification. Since the majority of the causes will not
 * be recoverable, no detailed information will be provided.
 * <p>
 * SECURITY NOTE: This class may be used in discovery libraries, too. In that case, caution must be used about what to
 * send in the message. Do not send the content of the token or parts of it.
 */
public class TokenVerifierException extends Exception {
    /**
     * Fixed serialization id. Changing it makes instances serialized with the old id unreadable.
     */
    private static final long serialVersionUID = -626243980041108015L;

    /**
     * This constructor is called when the {@link TokenVerifierException} is an expected error and message is safe to
     * show the end user.
     *
     * @param message
     *            the message to display
     */
    public TokenVerifierException(String message) {
        // The message may be shown to the end user, so it must never contain the token or any part
        // of it.
        super(message);
    }

    /**
     * @param message
     *            - the message to display
     * @param cause
     *            - the encapsulated cause
     */
    public TokenVerifierException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Default empty constructor
     */
    public TokenVerifierException() {
        super();
    }
}
