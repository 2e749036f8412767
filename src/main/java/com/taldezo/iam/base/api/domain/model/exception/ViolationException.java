/*
 * Unchecked exception for broken domain rules. Its static guards return the checked value or throw
 * this exception with the given message, and they build on each other: checkPresent goes through
 * checkNotNull, and checkNotPresent goes through checkTrue.
 */
package com.taldezo.iam.base.api.domain.model.exception;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Optional;

public class ViolationException extends RuntimeException {

	public ViolationException(final String message) {
		super(message);
	}

	public ViolationException(final Throwable cause) {
		super(cause);
	}

	public static <T> T checkNotNull(final T reference) throws ViolationException {
		return checkNotNull(reference, "A non-null object is required");
	}

	public static <T> T checkPresent(final Optional<T> reference, final String errorMessage)
		throws ViolationException {
		// An empty Optional becomes null here, so the null check throws with the caller's message.
		return checkNotNull(reference.orElse(null), errorMessage);
	}

	public static void checkNotPresent(final Optional<?> reference, final String errorMessage)
		throws ViolationException {
		checkTrue(reference.isEmpty(), errorMessage);
	}

	public static <T> T checkNotNull(@Nullable final T reference, final String errorMessage)
		throws ViolationException {
		if (reference == null) {
			throw new ViolationException(errorMessage);
		}
		return reference;
	}

	public static void checkTrue(final boolean condition, final String errorMessage)
		throws ViolationException {
		if (!condition) {
			throw new ViolationException(errorMessage);
		}
	}

	/**
	 * Mirror of checkTrue: throws when the condition holds.
	 */
	public static void checkFalse(final boolean condition, final String errorMessage)
		throws ViolationException {
		if (condition) {
			throw new ViolationException(errorMessage);
		}
	}

	public static void checkNotEmpty(final Collection<?> collection, final String errorMessage)
		throws ViolationException {
		if (collection.isEmpty()) {
			throw new ViolationException(errorMessage);
		}
	}

	public static <T, S extends T> S checkType(final T reference, final Class<S> type)
		throws ViolationException {
		// Returns the same object narrowed to S. For example, an Object holding a String, checked
		// with String.class, comes back as a String; checked with Integer.class, it throws with
		// both class names in the message.
		if (type.isInstance(reference)) {
			return type.cast(reference);
		}
		throw new ViolationException(
			String.format(
				"Variable of type %s can not be cast to type %s.", reference.getClass(), type));
	}

	public ViolationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
