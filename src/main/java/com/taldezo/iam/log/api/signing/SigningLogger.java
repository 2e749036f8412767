/*
 * Takes either a finished message or a format pattern with arguments.
 */
package com.taldezo.iam.log.api.signing;

/**
 * Writes entries to the signed audit log.
 */
public interface SigningLogger {

    void log(String message);

    /**
     * The message is a {@link String#format} pattern for the arguments.
     */
    void log(String message, Object... args);
}
