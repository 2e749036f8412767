package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.password.ValidPassword;
import com.google.common.base.Preconditions;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Value object wrapping passwords considered as valid, but also providing a means for retrieving the password
 * value itself.
 * <p>
 * Invalid passwords cannot be represented by this object.
 * ValidPassword extends Password on purpose in order to express that valid passwords a restricted version of passwords
 * being stricter.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ValidPasswordImpl implements ValidPassword {

	/**
	 * Equality and hash code are derived from this wrapped password alone.
	 */
	private final Password password;

	/**
	 * Validates the given password object and in case of success creates a new {@link ValidPassword} object.
	 *
	 * @param password to be validated, must not be null
	 */
	public static ValidPassword validatedPasswordOf(final Password password) {
		// Null is rejected with NullPointerException. That is the only condition checked before
		// wrapping.
		Preconditions.checkNotNull(password, "Password must not be null.");
		return new ValidPasswordImpl(password);
	}

	/**
	 * Validates the given password string and in case of success creates a new {@link ValidPassword} object.
	 *
	 * @param passwordString password string to be validated
	 */
	public static ValidPassword validatedPasswordOf(final String passwordString) {
		// The string is first wrapped by PasswordImpl.passwordOf, and the result then goes through
		// the same null check.
		return validatedPasswordOf(PasswordImpl.passwordOf(passwordString));
	}

	/**
	 * Returns the password value, for comparisons or transmission.
	 * Care has to be taken in order to avoid providing the password value into log files, insecure storage or connections.
	 */
	@Override
	public String getValue() {
		return password.getValue();
	}

	@Override
	public String toString() {
		// This delegates to the wrapped Password, so whether the value shows up in logs depends on
		// that object's toString.
		return password.toString();
	}

}
