package com.taldezo.iam.core.misc.tanserver.service;

/**
 * Thrown in cases of error during TAN Service operations.
 */
public class TanServiceException extends Exception
{

    /**
     * Kept fixed so serialized instances stay readable across builds. Change it only when the
     * serialized form must break.
     */
    private static final long serialVersionUID = 7783596839297713473L;

    /**
     * Constructor.
     *
     * @param msg
     *            exception message
     * @param t
     *            cause
     */
    public TanServiceException(final String msg, final Throwable t)
    {
        // The cause is kept so that the underlying failure appears in the stack trace.
        super(msg, t);
    }

    /**
     * Constructor.
     *
     * @param msg
     *            exception message
     */
    public TanServiceException(final String msg)
    {
        super(msg);
    }

    /**
     * Constructor.
     *
     */
    public TanServiceException()
    {
        super();
    }
}
