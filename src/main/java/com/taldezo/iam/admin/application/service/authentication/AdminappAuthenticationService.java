package com.taldezo.iam.admin.application.service.authentication;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Generated;

import java.util.List;
import java.util.Optional;

/**
 * A service for logging an administrator in and out. All methods that log an administrator in require the provided
 * username to be transformed to an internal user identity.
 */
public interface AdminappAuthenticationService {

    /**
     * Checks the given password against the given provided username and logs the administrator in if password match.
     *
     * @param providedUsername
     *         the provided username
     * @param password
     *         the given password
     * @return result of the check
     */
    PasswordCheckResult checkPassword(String providedUsername, Password password);

    class PasswordCheckAndChangeResult {
        // present if username is wrong, ambiguous or password wrong or in SSO mode (SSO_TICKET_MISSING)
        // - if present, the password change did not take place
        // - if empty, a valid password was specified, whereas policyViolations can still be present
        private final Optional<PasswordCheckResult> checkFailure;
        private final List<PasswordPolicyViolation> policyViolations;

        @SuppressFBWarnings(justification = "generated code")
        @Generated
        public PasswordCheckAndChangeResult(Optional<PasswordCheckResult> checkFailure,
                List<PasswordPolicyViolation> policyViolations) {
            this.checkFailure = checkFailure;
            this.policyViolations = policyViolations;
        }

        @SuppressFBWarnings(justification = "generated code")
        @Generated
        public Optional<PasswordCheckResult> getCheckFailure() {
            return this.checkFailure;
        }

        @SuppressFBWarnings(justification = "generated code")
        @Generated
        public List<PasswordPolicyViolation> getPolicyViolations() {
            return this.policyViolations;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        @Generated
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof PasswordCheckAndChangeResult)) {
                return false;
            }
            final PasswordCheckAndChangeResult other = (PasswordCheckAndChangeResult) o;
            if (!other.canEqual(this)) {
                return false;
            }
            final Object this$checkFailure = this.checkFailure;
            final Object other$checkFailure = other.checkFailure;
            if (this$checkFailure == null ? other$checkFailure != null
                    : !this$checkFailure.equals(other$checkFailure)) {
                return false;
            }
            final Object this$policyViolations = this.policyViolations;
            final Object other$policyViolations = other.policyViolations;
            if (this$policyViolations == null ? other$policyViolations != null
                    : !this$policyViolations.equals(other$policyViolations)) {
                return false;
            }
            return true;
        }

        @SuppressFBWarnings(justification = "generated code")
        @Generated
        protected boolean canEqual(final Object other) {
            return other instanceof PasswordCheckAndChangeResult;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        @Generated
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            final Object $checkFailure = this.checkFailure;
            result = result * PRIME + ($checkFailure == null ? 43 : $checkFailure.hashCode());
            final Object $policyViolations = this.policyViolations;
            result = result * PRIME + ($policyViolations == null ? 43 : $policyViolations.hashCode());
            return result;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        @Generated
        public String toString() {
            return "AdminappAuthenticationService.PasswordCheckAndChangeResult(checkFailure=" + this.getCheckFailure()
                    + ", policyViolations=" + this.getPolicyViolations() + ")";
        }
    }

    /**
     * Checks the old password and, if the check succeeds or a password change is required, changes the password
     * (in enforced context if a change was required, otherwise in voluntary context). The administrator is logged in
     * if the password change succeeds.
     *
     * @param providedUsername
     *         the provided username
     * @param oldPassword
     *         the given old password
     * @param newPassword
     *         the given new password
     * @return a non-empty optional failure if the check failed, otherwise the policy violations of the password
     *         change (if any).
     * @throws IllegalStateException
     *         if the password change reports the existing password as wrong
     */
    PasswordCheckAndChangeResult checkAndChangePassword(String providedUsername, Password oldPassword,
            Password newPassword);

    /**
     * Indicates if the current session is authenticated.
     *
     * @return if the current session is authenticated
     */
    boolean hasAuthenticatedSession();

    /**
     * Deauthenticates the current session and terminates the sessions.
     */
    void logout();

    /**
     * Result of the check
     */
    enum PasswordCheckResult {
        /** The password matched the user. */
        OK,

        /** User must change the password. */
        MANDATORY_PASSWORD_CHANGE,

        /** Provided username does not exist or the password does not match the user. */
        USERNAME_PASSWORD_WRONG,

        /** The user is locked and may thus not log in. */
        USER_LOCKED,

        /** The user is invalid and may not log in. */
        USER_INVALID,

        /** The application is running in SSO mode and the necessary ticket is missing. */
        SSO_TICKET_MISSING,

        /** There are more than one user we could get from the username. */
        USER_AMBIGUOUS,

        /** Unspecified failure. */
        UNSPECIFIED,
    }
}
