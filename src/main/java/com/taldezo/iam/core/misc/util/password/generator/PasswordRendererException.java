package com.taldezo.iam.core.misc.util.password.generator;

/**
 * Exception for all errors regarding some {@link PasswordRenderer} module.
 *
 * This exception has no fields, the used serial version id is constant.
 */
public class PasswordRendererException extends Exception {

    /** Default serial version UID. */
    private static final long serialVersionUID = -2912788828872630705L;

    /**
     * Default constructor.
     * @param msg logging message
     * @param t wrapped exception
     */
    public PasswordRendererException(final String msg, final Throwable t) {
        // Keeps the cause, so the underlying IOException stays available when renderers wrap it.
        super(msg, t);
    }

    /**
     * Default constructor.
     * @param msg logging message
     */
    public PasswordRendererException(final String msg) {
        super(msg);
    }

    /**
     * Default constructor.
     */
    public PasswordRendererException() {
        // Leaves both the message and the cause null.
        super();
    }

}
