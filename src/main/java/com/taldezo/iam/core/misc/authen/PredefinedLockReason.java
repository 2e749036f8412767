package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.locking.LockReason;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enumeration of predefined lock reasons. Each of them is related to a message key and states whether self-service
 * based unlocking is supported.
 *
 */
public enum PredefinedLockReason implements LockReason {

	/** The user has exceeded the allowed login attempts. */
	TOO_MANY_LOGIN_FAILED("LockReason.TooManyLoginFailed", true),

	/** The initial password expired. */
	INITIAL_PASSWORD_EXPIRED("LockReason.InitialPasswordExpired", false),

	/** The account is inactive. */
	ACCOUNT_INACTIVE("LockReason.AccountInactive", false),

	/** Too many wrong old passwords given. */
	MAX_WRONG_OLD_PASSWORD("LockReason.MaxWrongOldPassword", true),

	/** The user has decided to lock his/her own account. */
	INITIATED_BY_USER("LockReason.InitiatedByUser", false),

	/** The user has been locked by an administrator. */
	INITIATED_BY_ADMIN("LockReason.InitiatedByAdmin", false),

	/** The maximum number of unlock attempts has been exceeded. */
	MAX_UNLOCK_ATTEMPTS_EXCEEDED("LockReason.MaxUnlockAttemptsExceeded", false),

	/** The user is not verified yet via some channel, e.g. email or phone. */
	PENDING_CHANNEL_VERIFICATION("LockReason.PendingChannelVerification", false),

	/**
	 * The user has created an account, must be "un-locked" by an administrator before being able to sign on.
	 */
	AWAITING_ADMIN_APPROVAL("LockReason.AwaitingAdminApproval", false),

	/**
	 * The user was locked due to a Web Application Firewall session termination.
	 */
	WAF_SESSION_TERMINATION("LockReason.WafSessionTermination", false),

	/**
	 * The maximum number of password reset attempts has been exceeded.
	 */
    MAX_PWD_RESET_ATTEMPTS_EXCEEDED("LockReason.MaxPwdResetAttemptsExceeded", false),

	/** The user has reported fraud. */
    FRAUD_REPORTED_BY_USER("LockReason.FraudReportedByUser", true);

    /**
     * Key within the messages that corresponds to a message that is explaining the reason of the lock in a
     * humanly-readable way.
     */
    private final String resourceKey;

    /**
     * If the user is locked, and this flag is set to true it is possible to unlock that user in self-service mode.
     */
    private final boolean isSelfUnlockSupported;

	/**
	 * The message key also serves as the lookup key for the static isSelfUnlockSupported. Renaming
	 * a key makes a caller's old key unknown, which yields an empty result. Keys must stay unique
	 * across constants.
	 */
	private PredefinedLockReason(final String aMessageKey, final boolean bIsSelfUnlockedSupported) {
        resourceKey = aMessageKey;
        isSelfUnlockSupported = bIsSelfUnlockedSupported;
	}

	@Override
    public String getResourceKey() {
	    return resourceKey;
	}

    /**
     * Corresponds to {@link LockReason#isSelfUnlockSupported()} but takes the resource key of a lock reason as input.
     *
     * @param lockReasonResourceKey the resource key of the lock reason
     * @return whether or not the user can be unlocked via a self-service without need for actions from an administrator.
     *         Empty {@link Optional} if the lock reason is not known.
     */
    public static Optional<Boolean> isSelfUnlockSupported(@Nullable final String lockReasonResourceKey) {
        // Matches on resource key, not on the enum name. A null or unknown key matches nothing and
        // gives an empty Optional. If two constants shared a key, the first in declaration order
        // would win.
        return Arrays.stream(PredefinedLockReason.values()).filter(lr -> lr.getResourceKey().equals(lockReasonResourceKey)).findFirst().map(LockReason::isSelfUnlockSupported);
    }

    @Override
    public boolean isSelfUnlockSupported() {
        // True only for TOO_MANY_LOGIN_FAILED, MAX_WRONG_OLD_PASSWORD and FRAUD_REPORTED_BY_USER;
        // every other reason needs an administrator to unlock.
        return isSelfUnlockSupported;
    }
}
