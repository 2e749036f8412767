/*
 * Defines the pre-authentication step: a call takes pre-authentication data and returns an answer,
 * or throws Airlock2FAAuthenticationException. The answer bundles the allowed factors, a result,
 * an optional user status and the devices. Whether login may proceed is decided by the result
 * constant's fixed flag alone.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;
import lombok.Value;

import java.util.Optional;

public interface Airlock2FAPreAuthenticationService {

    PreAuthenticationAnswer preAuthenticate(Airlock2FAPreAuthenticationData preAuthenticationData)
            throws Airlock2FAAuthenticationException;

    /**
     * Only AUTH carries authenticationAllowed = true; ALLOW, DENY and UNKNOWN all map to false.
     * The value string is what the log helper quotes as the result.
     */
    enum PreAuthenticationResult {
        AUTH("auth", true), // pre-authentication success, allow login
        ALLOW("allow", false),
        DENY("deny", false), // pre-authentication failed, don't allow login
        UNKNOWN("unknown", false);

        @Getter
        private final String value;
        @Getter
        private final boolean authenticationAllowed;

        @SuppressFBWarnings(justification = "generated code")
        PreAuthenticationResult(final String value, final boolean authenticationAllowed) {
            this.value = value;
            this.authenticationAllowed = authenticationAllowed;
        }
    }

    @Value
    class PreAuthenticationAnswer {
        Airlock2FAFactorSet allowedFactors;
        PreAuthenticationResult result;
        Optional<UserStatus> userStatus;
        Airlock2FADevices devices;

        /**
         * Delegates entirely to the result's flag, so an AUTH result allows authentication
         * whatever the other fields hold.
         */
        public boolean isAuthenticationAllowed() {
            return result.isAuthenticationAllowed();
        }
    }
}
