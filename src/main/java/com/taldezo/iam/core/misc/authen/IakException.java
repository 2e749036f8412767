package com.taldezo.iam.core.misc.authen;

/**
 * General Exception for the {@link IakProvider} / {@link IakVerifier} / {@link IakHandler} components.
 *
 */
public class IakException extends Exception {
    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = -5862309302888746948L;

    public IakException() {
        super();
    }

    public IakException(final String errorMsg) {
        super(errorMsg);
    }

    public IakException(final String errorMsg, final Throwable ex) {
        super(errorMsg, ex);
    }
}
