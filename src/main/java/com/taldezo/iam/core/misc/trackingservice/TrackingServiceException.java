package com.taldezo.iam.core.misc.trackingservice;

/** Thrown when the tracking info could not be retrieved. */
public class TrackingServiceException extends Exception {

    /**
     * The type of exception that <code>TrackingServiceException</code> represents to help hint at what went wrong in
     * succeeding processes.
     */
    public enum ExceptionType {
        /** The tracking service failed to give a response or gave an error. */
        TRACKING_SERVICE,
        /** Something is wrong in the given tracking code or carrier. */
        PLUGIN_USAGE,
        /** An unexpected error occurred. The error is too abstract/complex to differentiate any further. */
        UNEXPECTED,
    }

    /**
     * This field is final and set only by the constructors. The type is chosen by which
     * constructor is used, not by the message.
     */
    private final ExceptionType exceptionType;

    /**
     * Create a new instance with the <code>message</code> and as {@link #exceptionType} {@link ExceptionType#UNEXPECTED}.
     *
     * @param message
     *            the message to describe the error
     * @param cause
     *            the cause
     */
    public TrackingServiceException(String message, Throwable cause) {
        super(message, cause);
        // Supplying a cause always marks the error as UNEXPECTED. No constructor here produces
        // TRACKING_SERVICE.
        exceptionType = ExceptionType.UNEXPECTED;
    }

    /**
     * Create a new instance with the <code>message</code> and as {@link #exceptionType} {@link ExceptionType#PLUGIN_USAGE}.
     *
     * @param message
     *            the message to describe the error
     */
    public TrackingServiceException(String message) {
        super(message);
        // A message without a cause is treated as a usage error, such as a bad tracking number or
        // carrier code.
        exceptionType = ExceptionType.PLUGIN_USAGE;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }
}
