/*
 * Models the outcome of identifying a user as a value holding an optional identity and an optional
 * failure. identified sets only the identity, while each failure factory sets a failure and, for
 * USER_NOT_FOUND, USER_INVALID, USER_TEMP_LOCKED and USER_LOCKED, also keeps the identity. Callers
 * then branch with isFailure, hasError or hasErrorIn.
 */
package com.taldezo.iam.authentication.api.domain.service.username;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure.IdentificationError;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.Value;

import static com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure.identificationFailureWithRetry;

/**
 * Type representing the result of an identification request, indicating whether the result was a successful
 * identification of the user or whether it was a failure and communicating the corresponding failure.
 */
@Value
public class IdentificationResult {

    /**
     * Key under which userLocked stores whether the lock reason permits self-unlock, so consumers
     * of the additional attributes can look the flag up by this name.
     */
    public static final String LOCK_REASON_ALLOWS_SELF_UNLOCK_ATTR = "lockReasonAllowsSelfUnlock";

    /**
     * Present on success and also on several failures, so its presence alone does not mean
     * identification succeeded.
     */
    Optional<UserIdentity> userIdentity;
    /**
     * Its presence is the sole test isFailure uses to tell success from failure.
     */
    Optional<IdentificationFailure> failure;

    private static IdentificationResult failure(IdentificationFailure failureResult) {
        return new IdentificationResult(Optional.empty(), Optional.of(failureResult));
    }

    private static IdentificationResult failure(IdentificationFailure failureResult, UserIdentity userIdentity) {
        return new IdentificationResult(Optional.of(userIdentity), Optional.of(failureResult));
    }

    public static IdentificationResult identified(UserIdentity userIdentity) {
        return new IdentificationResult(Optional.of(userIdentity), Optional.empty());
    }

    public boolean isFailure() {
        return failure.isPresent();
    }

    public boolean hasError(IdentificationError expectedError) {
        // A successful result has an empty failure and so returns false for every error.
        return failure.isPresent() && failure.get().error().equals(expectedError);
    }

    public boolean hasErrorIn(IdentificationError... expectedErrors) {
        // With no arguments the stream is empty and anyMatch yields false.
        return Stream.of(expectedErrors).anyMatch(this::hasError);
    }

    public static IdentificationResult userNotFound(UserIdentity identity) {
        return failure(new IdentificationFailure(IdentificationError.USER_NOT_FOUND), identity);
    }

    public static IdentificationResult usernameInvalid() {
        // USERNAME_INVALID and CONCURRENT_ACCESS are the only errors built with retryAllowed true;
        // the other factories create failures that forbid retry.
        return failure(identificationFailureWithRetry(IdentificationError.USERNAME_INVALID));
    }

    public static IdentificationResult differentUsername() {
        return failure(new IdentificationFailure(IdentificationError.DIFFERENT_USERNAME));
    }

    public static IdentificationResult concurrentAccess() {
        return failure(identificationFailureWithRetry(IdentificationError.CONCURRENT_ACCESS));
    }

    public static IdentificationResult userInvalid(UserIdentity identity) {
        return failure(new IdentificationFailure(IdentificationError.USER_INVALID), identity);
    }

    /**
     * Creates the result for an identification of a temporarily locked user.
     *
     * @param identity of the temporarily locked user
     * @return the corresponding IdentificationResult
     */
    public static IdentificationResult userTempLocked(UserIdentity identity) {
        return failure(new IdentificationFailure(IdentificationError.USER_TEMP_LOCKED), identity);
    }

    public static IdentificationResult userLocked(UserIdentity identity,
                                                                                        LockReason lockReason) {
        // Map.of yields an immutable single-entry map; for example, a lock reason supporting
        // self-unlock gives {lockReasonAllowsSelfUnlock=true}.
        Map<String, Object> additionalAttributes = Map.of(LOCK_REASON_ALLOWS_SELF_UNLOCK_ATTR,
                lockReason.isSelfUnlockSupported());
        // A lock never allows retry, but unlike the other failures it carries the self-unlock flag
        // as an additional attribute.
        return failure(new IdentificationFailure(IdentificationError.USER_LOCKED, false, additionalAttributes), identity);
    }

    public record IdentificationFailure(@NonNull IdentificationError error, boolean retryAllowed,
                                        @NonNull Map<String, Object> additionalAttributes) {

        /**
         * Shorthand for a failure that forbids retry and carries no attributes.
         */
        private IdentificationFailure(IdentificationError error) {
            this(error, false, Collections.emptyMap());
        }

        static IdentificationFailure identificationFailureWithRetry(IdentificationError error) {
            return new IdentificationFailure(error, true, Collections.emptyMap());
        }

        public enum IdentificationError {
            USERNAME_INVALID, USER_NOT_FOUND, DIFFERENT_USERNAME, USER_LOCKED, USER_INVALID, USER_TEMP_LOCKED,
            CONCURRENT_ACCESS
        }
    }

}
