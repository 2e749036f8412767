/*
 * Verifies and changes a user's password against a hash stored on a persistent user, with
 * instances assembled through the nested builder, usually starting from ofUser. checkPassword
 * first tries the current hash function, then its Latin-1 variant if enabled, then each legacy
 * hash function; any match other than the first flags the result with shouldUpdatePassword. The
 * mutating methods only change the in-memory user, so save must be called afterwards to write it
 * to the user store. setPassword, replacePassword, setNextEnforcedPasswordChange, checkPolicy and
 * save throw ViolationException when the user is absent, while checkPassword and changePassword
 * report a failed result instead.
 */
package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.policy.PolicyCheckArguments;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.util.password.hash.IdentityPasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.PasswordCheckerWithLegacyLatin1Support;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * User password backed by a persistent user storing a password hash.
 */
public final class PersistentUserBasedUserPassword implements UserPassword {

	private static final ELogger LOG = ELoggerFactory.getLogger(PersistentUserBasedUserPassword.class);

	private final UserIdentity userId;
	/**
	 * Empty when no user exists for userId or when ofUser received a user without password
	 * support; checkPassword then reports USER_NOT_FOUND.
	 */
	private final Optional<PersistentUserWithPassword> user;

	/**
	 * Used both to verify passwords and to hash new ones in setPassword and replacePassword.
	 */
	private final PasswordHash hashFunction;
	/**
	 * Tried in list order, and only after the current hash function and its Latin-1 variant both
	 * failed.
	 */
	private final List<PasswordHash> legacyHashFunctions;
	private final boolean checkUsingLatin1Encoding;

	/**
	 * Empty when no store was supplied, in which case save returns false without writing anything.
	 */
	private final Optional<UserStore> userStore;

	/**
	 * Handed to PasswordValidity only when a check succeeds; empty when not configured.
	 */
	private final Optional<Duration> allowedPasswordValidityDuration;

	private PersistentUserBasedUserPassword(final UserIdentity userId,
											final Optional<PersistentUserWithPassword> user,
											final PasswordHash hashFunction,
											final List<PasswordHash> legacyHashFunctions,
											final boolean checkUsingLatin1Encoding,
											@Nullable final UserStore userStore,
											@Nullable final Optional<Duration> allowedPasswordValidityDuration) {
		this.userId = userId;
		this.user = user;
		// Null arguments are replaced by defaults (identity hash, empty legacy list, empty store,
		// empty duration), so the other methods never have to test these fields for null.
		this.hashFunction = hashFunction != null ? hashFunction : new IdentityPasswordHash();
		this.legacyHashFunctions = legacyHashFunctions != null ? legacyHashFunctions : Collections.emptyList();
		this.checkUsingLatin1Encoding = checkUsingLatin1Encoding;
		this.userStore = Optional.ofNullable(userStore);
		this.allowedPasswordValidityDuration = allowedPasswordValidityDuration != null ? allowedPasswordValidityDuration : Optional.empty();
	}

	/**
	 * Creates a builder for a persistent user based password. The optional user is expected to be of instance
	 * {@link PersistentUserWithPassword}; otherwise an error is logged and the user is treated as missing.
	 */
	public static PersistentUserBasedUserPasswordBuilder ofUser(final UserIdentity userId, Optional<PersistentUser> user) {
		// Dropping the user makes checkPassword later return USER_NOT_FOUND and makes every
		// getUserOrFail caller throw.
		if (user.isPresent() && !(user.get() instanceof PersistentUserWithPassword)) {
			LOG.error(LogTypes.CONFIGURATION_ERROR,
					String.format("Cannot check password since user is of type '%s' instead of '%s'",
							user.get().getClass().getSimpleName(),
							PersistentUserWithPassword.class.getSimpleName()));
			user = Optional.empty();
		}
		// Only userId and user are set here; anything not set before build falls back to the
		// constructor defaults, with checkUsingLatin1Encoding false.
		return builder()
				.userId(userId)
				.user(user.map(PersistentUserWithPassword.class::cast));
	}

	@Override
	public UserPasswordCheckResult checkPassword(final Password password) {
		// No hash is compared in this case, so passwordCheckPerformed is false and the failure
		// reason is given.
		if (user.isEmpty()) {
			LOG.debug(String.format("Cannot check password since no user with ID '%s' exists", userId.id()));
			return UserPasswordCheckResult.builder()
					.success(false)
					.passwordCheckPerformed(false)
					.passwordCheckFailure(PasswordCheckFailure.USER_NOT_FOUND)
					.build();
		}
		final byte[] storedPasswordHash = user.get().getPasswordHash();
		// A user without a stored hash counts as a performed but failed check with no failure
		// reason, and no hash function is consulted.
		if (storedPasswordHash == null) {
			return UserPasswordCheckResult.builder()
					.success(false)
					.passwordCheckPerformed(true)
					.build();
		}
		// Only this branch leaves shouldUpdatePassword false, because the stored hash already uses
		// the current function and encoding.
		if (isValid(password, hashFunction)) {
			return successfulPasswordCheck()
					.build();
		}
		// A Latin-1 match means the hash was built from the legacy encoding, so the caller is told
		// to rehash.
		if (isValidWithLatin1(password, hashFunction)) {
			return successfulPasswordCheck()
					.shouldUpdatePassword(true)
					.build();
		}
		// A legacy match means the hash came from an older function, so the password should be
		// stored again with hashFunction.
		if (doLegacyHashFunctionsMatch(password)) {
			return successfulPasswordCheck()
					.shouldUpdatePassword(true)
					.build();
		}
		return UserPasswordCheckResult.builder()
				.success(false)
				.passwordCheckPerformed(true)
				.build();
	}

	/**
	 * Reached only after user presence was confirmed, so user.get() cannot throw here; roles and
	 * validity come from the stored user.
	 */
	private UserPasswordCheckResult.UserPasswordCheckResultBuilder successfulPasswordCheck() {
		return UserPasswordCheckResult.builder()
				.success(true)
				.passwordCheckPerformed(true)
				.roles(user.get().getRoles())
				.validity(PasswordValidity.of(user.get(), allowedPasswordValidityDuration));
	}

	@Override
	public PasswordResetResult setPassword(final Password password) {
		// Each getUserOrFail call repeats the presence check; the first one throws before anything
		// is changed if the user is absent.
		getUserOrFail().setPassword(password.getValue(), hashFunction);
		// Setting a password clears any pending enforced change and records the current time as
		// the latest change.
		getUserOrFail().resetPasswordChangeEnforcement();
		getUserOrFail().setLatestPasswordChangeTimestamp(new Date());
		LOG.debug(String.format("Password for user '%s' set", userId.id()));
		return PasswordResetResult.success();
	}

	@Override
	public PasswordResetResult replacePassword(final Password password) {
		// Unlike setPassword, the enforced change and the latest change timestamp are left as they
		// were.
		getUserOrFail().clearPasswordHash();
		getUserOrFail().setPassword(password.getValue(), hashFunction);
		LOG.debug(String.format("Password for user '%s' replaced", userId.id()));
		return PasswordResetResult.success();
	}

	@Override
	public void setNextEnforcedPasswordChange(final Date date) {
		// Only the in-memory user changes; save persists it.
		getUserOrFail().setNextEnforcedPasswordChangeTimestamp(date);
	}

	@Override
	public PasswordChangeResult changePassword(final Password oldPassword,
											   final Password newPassword,
											   final UserPasswordPolicy policy) {
		// A missing user yields oldPasswordWrong here rather than an exception, since
		// checkPassword returns a non-successful result.
		final UserPasswordCheckResult oldPasswordCheckResult = checkPassword(oldPassword);
		if (!oldPasswordCheckResult.success()) {
			return PasswordChangeResult.oldPasswordWrong();
		}
		// The policy receives the old password too, unlike the public checkPolicy.
		final PasswordPolicyCheckResult policyCheckResult = checkPolicy(oldPassword, newPassword, policy);
		if (!policyCheckResult.isValid()) {
			return PasswordChangeResult.policyViolated(policyCheckResult.getViolations());
		}
		// Goes through setPassword, so a successful change also resets enforcement and stamps the
		// change time, but is not persisted until save.
		setPassword(newPassword);
		return PasswordChangeResult.success();
	}

	@Override
	public PasswordPolicyCheckResult checkPolicy(final Password password, final UserPasswordPolicy policy) {
		return policy.checkPolicy(PolicyCheckArguments.builder()
				.password(password)
				.user(getUserOrFail())
				.hashFunction(hashFunction)
				.build());
	}

	@Override
	public boolean save() {
		// Throws for a missing user even when no store is configured.
		failIfUserMissing();
		if (userStore.isPresent()) {
			userStore.get().update(user.get());
			return true;
		}
		return false;
	}

	private boolean isValid(final Password password, final PasswordHash passwordHashFunction) {
		// A new checker is built per call against the current stored hash; isPasswordValid covers
		// the regular encoding only.
		final PasswordCheckerWithLegacyLatin1Support passwordChecker = PasswordCheckerWithLegacyLatin1Support.builder()
				.hashFunction(passwordHashFunction)
				.passwordToCheck(password.getValue())
				.storedPasswordHash(user.get().getPasswordHash())
				.build();
		return passwordChecker.isPasswordValid();
	}

	private PasswordPolicyCheckResult checkPolicy(final Password oldPassword,
												  final Password password,
												  final UserPasswordPolicy policy) {
		// Same arguments as the public checkPolicy plus oldPassword, for policies that compare the
		// new password with the old one.
		return policy.checkPolicy(PolicyCheckArguments.builder()
				.oldPassword(oldPassword)
				.password(password)
				.user(getUserOrFail())
				.hashFunction(hashFunction)
				.build());
	}

	private boolean isValidWithLatin1(final Password password, final PasswordHash passwordHashFunction) {
		final PasswordCheckerWithLegacyLatin1Support passwordChecker = PasswordCheckerWithLegacyLatin1Support.builder()
				.hashFunction(passwordHashFunction)
				.passwordToCheck(password.getValue())
				.storedPasswordHash(user.get().getPasswordHash())
				.build();
		// The checker is always built, but because of the short-circuit && the Latin-1 comparison
		// only runs when the flag is set.
		return checkUsingLatin1Encoding && passwordChecker.areLegacyPasswordsValid();
	}

	private boolean doLegacyHashFunctionsMatch(final Password password) {
		// An empty list skips both the log line and the loop and returns false.
		if (!legacyHashFunctions.isEmpty()) {
			LOG.debug("Checking password using legacy hash functions...");
		}
		for (final PasswordHash legacyHash : legacyHashFunctions) {
			// The first legacy function matching in either encoding ends the search.
			if (isValid(password, legacyHash) || isValidWithLatin1(password, legacyHash)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared precondition of every operation that needs the user; returns the stored user or
	 * throws ViolationException.
	 */
	private PersistentUserWithPassword getUserOrFail() {
		failIfUserMissing();
		return user.get();
	}

	private void failIfUserMissing() {
		if (user.isEmpty()) {
			throw new ViolationException(
					String.format("Cannot proceed because a user with ID '%s' does not exist", userId.id()));
		}
	}

	@SuppressFBWarnings(justification = "generated code")
	public static PersistentUserBasedUserPasswordBuilder builder() {
		// Every field starts null or false; build applies the constructor defaults to those left
		// unset.
		return new PersistentUserBasedUserPasswordBuilder();
	}

	@SuppressFBWarnings(justification = "generated code")
	public static class PersistentUserBasedUserPasswordBuilder {

		@SuppressFBWarnings(justification = "generated code")
		private UserIdentity userId;
		@SuppressFBWarnings(justification = "generated code")
		private Optional<PersistentUserWithPassword> user;
		@SuppressFBWarnings(justification = "generated code")
		private PasswordHash hashFunction;
		@SuppressFBWarnings(justification = "generated code")
		private List<PasswordHash> legacyHashFunctions;
		@SuppressFBWarnings(justification = "generated code")
		private boolean checkUsingLatin1Encoding;
		@SuppressFBWarnings(justification = "generated code")
		private UserStore userStore;
		@SuppressFBWarnings(justification = "generated code")
		private Optional<Duration> allowedPasswordValidityDuration;

		@SuppressFBWarnings(justification = "generated code")
		PersistentUserBasedUserPasswordBuilder() {
		}

		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPasswordBuilder userId(final UserIdentity userId) {
			this.userId = userId;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPasswordBuilder user(final Optional<PersistentUserWithPassword> user) {
			this.user = user;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPasswordBuilder hashFunction(final PasswordHash hashFunction) {
			this.hashFunction = hashFunction;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPasswordBuilder legacyHashFunctions(final List<PasswordHash> legacyHashFunctions) {
			this.legacyHashFunctions = legacyHashFunctions;
			return this;
		}

		/**
		 * @param checkUsingLatin1Encoding If true, a password that does not match with the regular check is
		 * additionally checked using the legacy Latin-1 encoding.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPasswordBuilder checkUsingLatin1Encoding(final boolean checkUsingLatin1Encoding) {
			this.checkUsingLatin1Encoding = checkUsingLatin1Encoding;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPasswordBuilder userStore(@Nullable final UserStore userStore) {
			// Null is allowed and becomes an empty Optional in the constructor, which makes save
			// return false.
			this.userStore = userStore;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPasswordBuilder allowedPasswordValidityDuration(@Nullable final Optional<Duration> allowedPasswordValidityDuration) {
			// Both null and an empty Optional mean no validity duration.
			this.allowedPasswordValidityDuration = allowedPasswordValidityDuration;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public PersistentUserBasedUserPassword build() {
			// No field is validated here; a null userId or user reaches the instance unchanged.
			return new PersistentUserBasedUserPassword(this.userId, this.user, this.hashFunction, this.legacyHashFunctions, this.checkUsingLatin1Encoding, this.userStore, this.allowedPasswordValidityDuration);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			// Includes the user and the hash functions through their own toString.
			return "PersistentUserBasedUserPassword.PersistentUserBasedUserPasswordBuilder(userId=" + this.userId + ", user=" + this.user + ", hashFunction=" + this.hashFunction + ", legacyHashFunctions=" + this.legacyHashFunctions + ", checkUsingLatin1Encoding=" + this.checkUsingLatin1Encoding + ", userStore=" + this.userStore + ", allowedPasswordValidityDuration=" + this.allowedPasswordValidityDuration + ")";
		}
	}
}
