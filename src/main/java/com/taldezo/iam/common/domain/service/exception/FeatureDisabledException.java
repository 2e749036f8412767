/*
 * Signals that a feature is turned off, as a ViolationException that can also carry the id of the
 * affected user. The static check helpers return normally when their condition holds and otherwise
 * throw this exception. Because they declare no throws clause, ViolationException must be
 * unchecked.
 */
package com.taldezo.iam.common.domain.service.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Getter;

import java.util.Optional;

@Getter
public class FeatureDisabledException extends ViolationException {

	/**
	 * Stays null when the one-argument constructor is used, either directly or through the helpers
	 * that take no user id.
	 */
	@Nullable
	private final String userId;

	public FeatureDisabledException( String message ) {
		this( null, message );
	}

	public FeatureDisabledException( String userId, String message ) {
		super( message );
		this.userId = userId;
	}

	/**
	 * Throws a FeatureDisabledException if the condition is false.
	 */
	public static void checkTrue( boolean condition, String userId, String message ) {
		if ( !condition ) {
			throw new FeatureDisabledException( userId, message );
		}
	}

	/**
	 * Throws a FeatureDisabledException if the condition is false.
	 */
	@SuppressFBWarnings( value = "HSM_HIDING_METHOD", justification = "Never used on an instance, always with fully qualified reference." )
	public static void checkTrue( boolean condition, String message ) {
		if ( !condition ) {
			throw new FeatureDisabledException( message );
		}
	}

	/**
	 * Throws a FeatureDisabledException if the optional is not present.
	 */
	public static <T> T checkOptionalPresent( Optional<T> optional, String message ) {
		// Returns the contained value only when it is present. An empty Optional raises this
		// exception instead of letting get() fail with NoSuchElementException.
		if ( !optional.isPresent() ) {
			throw new FeatureDisabledException( message );
		}
		return optional.get();
	}

}
