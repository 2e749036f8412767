/*
 * Checked exception for sequence number failures, with an optional cause for the underlying error.
 */
package com.taldezo.iam.core.misc.util.report.barcode;

/**
 * Signals that a sequence number could not be read, incremented or reset.
 */
public class SequenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SequenceException(String message) {
        super(message);
    }

    public SequenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
