/*
 * Failure raised when a service is misconfigured. Its static guards return a required value or
 * throw this exception with the given message.
 */
package com.taldezo.iam.base.api.domain.model.exception;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

public final class ServiceConfigurationException extends FailureException {

	public ServiceConfigurationException(final String message) {
		super(message);
	}

	public ServiceConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public static <T> T checkNotNull(final T reference) throws ServiceConfigurationException {
		// Shorthand that supplies a generic message for the null case.
		return checkNotNull(reference, "A non-null object is required");
	}

	public static <T> T checkNotNull(final T reference, final String errorMessage)
		throws ServiceConfigurationException {
		// Only null fails; any other reference, including empty strings or collections, is
		// returned as is.
		if (reference == null) {
			throw new ServiceConfigurationException(errorMessage);
		}
		return reference;
	}

	public static <T> T checkPresent(final Optional<T> reference, final String errorMessage)
		throws ServiceConfigurationException {
		// An empty Optional throws; otherwise the contained value is returned unchanged.
		return reference.orElseThrow(() -> new ServiceConfigurationException(errorMessage));
	}

	@SuppressFBWarnings(
		value = "HSM_HIDING_METHOD",
		justification = "Never used on an instance, always with fully qualified reference.")
	public static void checkTrue(final boolean condition, final String errorMessage)
		throws ServiceConfigurationException {
		if (!condition) {
			throw new ServiceConfigurationException(errorMessage);
		}
	}
}
