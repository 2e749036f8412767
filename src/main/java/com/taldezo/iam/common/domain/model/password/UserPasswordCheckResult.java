package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.common.api.domain.model.role.Role;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.Validate;

/**
 * Password check result object populated with additional information about the performed password check.
 */
@Value
@EqualsAndHashCode(doNotUseGetters = true)
@Accessors(fluent = true)
public class UserPasswordCheckResult {
	/**
	 * Whether the password or token check was successful or not.
	 */
	private final boolean success;

	/**
	 * Whether or not the password check was performed. If the check was performed this is {@code true}, otherwise {@code false}.
	 */
	private final boolean passwordCheckPerformed;

	/**
	 * Whether the password should be updated using the currently used password hash algorithm.
	 */
	private final boolean shouldUpdatePassword;

	/**
	 * Describes the validity of the password, which can be used to enforce a password change.
	 * Empty if no validity was provided, e.g. because the password check failed.
	 */
	private final Optional<PasswordValidity> validity;

	/**
	 * Describes the failure of the password check. The check can only be performed on certain conditions, the detailed
	 * failure can be queried with this field.
	 */
	private final Optional<PasswordCheckFailure> passwordCheckFailure;

	/**
	 * Providing the roles of the user the password has been checked against.
	 */
	private final Set<Role> roles;

	/**
	 * success and passwordCheckPerformed are mandatory, and leaving either unset on the builder
	 * throws NullPointerException. An unset shouldUpdatePassword means false, and unset validity
	 * or failure become empty Optionals.
	 */
	@Builder
	private UserPasswordCheckResult(@NonNull final Boolean success,
									@NonNull final Boolean passwordCheckPerformed,
									final Boolean shouldUpdatePassword,
									final PasswordValidity validity,
									final PasswordCheckFailure passwordCheckFailure,
									@Singular final Set<Role> roles) {
		this.success = success;
		this.passwordCheckPerformed = passwordCheckPerformed;
		this.shouldUpdatePassword = shouldUpdatePassword != null ? shouldUpdatePassword : false;
		this.validity = Optional.ofNullable(validity);
		this.passwordCheckFailure = Optional.ofNullable(passwordCheckFailure);
		// With @Singular, roles is an empty set when none were added, never null.
		this.roles = roles;
		// Invariant: a successful result must not carry a failure reason. Building one throws
		// IllegalArgumentException.
		Validate.isTrue(!success || !this.passwordCheckFailure.isPresent(), "Password check failure must not be present if password is correct");
	}

	/**
	 * Whether the password should be updated. If the {@link UserPasswordCheckResult#success()} is false,
	 * the result is also false.
	 *
	 * @return If the password should be updated
	 */
	public boolean shouldUpdatePassword() {
		// The stored flag is masked by success, so a failed check never asks for a password update
		// even if the builder set the flag.
		return success && shouldUpdatePassword;
	}

	public static UserPasswordCheckResult successful() {
		return UserPasswordCheckResult.builder()
				.success(true)
				.passwordCheckPerformed(true)
				.build();
	}

	public static UserPasswordCheckResult failedWithPasswordCheck() {
		return UserPasswordCheckResult.builder()
				.success(false)
				.passwordCheckPerformed(true)
				.build();
	}
}
