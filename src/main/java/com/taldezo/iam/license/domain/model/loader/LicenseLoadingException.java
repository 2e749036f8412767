/*
 * Checked exception for every way a license load fails, so callers of LicenseLoader must handle
 * the unlicensed case; the second constructor keeps the underlying cause, such as an I/O error.
 */
package com.taldezo.iam.license.domain.model.loader;

/**
 * A license could not be loaded: it is missing, unreadable or not a verified license.
 */
public class LicenseLoadingException extends Exception {

    public LicenseLoadingException(String message) {
        super(message);
    }

    public LicenseLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
