/*
 * Unchecked exception that carries a message and optionally its cause, so methods may throw it
 * without declaring it.
 */
package com.taldezo.iam.common.api.domain.service.exception;

public final class InterceptorVetoException extends RuntimeException {

    public InterceptorVetoException(final String message) { super(message); }

    public InterceptorVetoException(final String message, final Throwable cause) { super(message, cause); }
}
