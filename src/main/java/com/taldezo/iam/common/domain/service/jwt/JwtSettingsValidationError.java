package com.taldezo.iam.common.domain.service.jwt;

import lombok.AllArgsConstructor;
import lombok.Value;

import java.util.Optional;

/**
 * Immutable error message with an optional cause for debugging.
 */
@Value
@AllArgsConstructor
public class JwtSettingsValidationError {
	String message;

	/**
	 * Optional exception that caused the error, for further information or to help with debugging the problem.
	 */
	Optional<Exception> cause;
}
