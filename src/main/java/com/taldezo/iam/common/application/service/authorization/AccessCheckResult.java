/*
 * Holds the outcome of an access check, and can be built only through its four static factories
 * because the constructor is private. success tells whether access is granted. identity and
 * exception are Optionals that each factory fills or leaves empty, so callers never receive null
 * for them.
 */
package com.taldezo.iam.common.application.service.authorization;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;

import lombok.Value;

import java.util.Optional;

import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

@Value
public class AccessCheckResult {
	boolean success;
	Optional<UserIdentity> identity;
	Optional<AccessControllerException> exception;

	/**
	 * When no access controller is configured, the check counts as passed and carries neither an
	 * identity nor an exception.
	 */
	public static AccessCheckResult notConfiguredAccessCheck() {
		return new AccessCheckResult(true, Optional.empty(), Optional.empty());
	}

	public static AccessCheckResult successfulAccessCheck(final UserIdentity identity) {
		return new AccessCheckResult(true, ofNullable(identity), Optional.empty());
	}

	/**
	 * A null identity is accepted here and becomes an empty Optional.
	 */
	public static AccessCheckResult failedAccessCheck(final UserIdentity identity) {
		return new AccessCheckResult(false, ofNullable(identity), Optional.empty());
	}

	/**
	 * Uses Optional.of, so passing a null exception throws NullPointerException.
	 */
	public static AccessCheckResult faultyAccessCheck(final AccessControllerException accessControllerException) {
		return new AccessCheckResult(false, Optional.empty(), of(accessControllerException));
	}

	private AccessCheckResult(final boolean wasSuccess, final Optional<UserIdentity> identity, final Optional<AccessControllerException> exception) {
		this.success = wasSuccess;
		this.identity = identity;
		this.exception = exception;
	}
}
