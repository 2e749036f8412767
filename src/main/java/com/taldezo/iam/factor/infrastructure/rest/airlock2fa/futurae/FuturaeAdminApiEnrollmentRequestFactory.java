/*
 * Builds the REST requests for Futurae Admin API enrollment operations on top of
 * FuturaeRequestFactory. Both start methods send the same body built from the activation settings
 * and differ only in target path. A new account goes to the users path, with an optional display
 * name, and an existing account goes to its devices sub-path. Failures while building those POST
 * requests are rethrown as FailureException, while the get and delete requests for an activation
 * code are returned without that wrapping.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Optional;

import lombok.Builder;
import lombok.Value;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiPath.DEVICES;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiPath.ENROLLMENTS;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiPath.USERS;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

public final class FuturaeAdminApiEnrollmentRequestFactory {
    private final FuturaeRequestFactory futuraeRequestFactory;

    @Inject
    public FuturaeAdminApiEnrollmentRequestFactory(FuturaeRequestFactory futuraeRequestFactory) {
        this.futuraeRequestFactory = futuraeRequestFactory;
    }

    public RestRequest startEnrollmentForNewUser(Optional<Airlock2FAAccountDisplayName> displayName, Airlock2FAActivationSettings activationSettings) {
        AdminEnrollmentRequest.AdminEnrollmentRequestBuilder requestBuilder = enrollmentRequest(activationSettings);
        // The display name is set only when present; left null, the NON_NULL rule on the request
        // class drops it from the JSON.
        displayName.ifPresent(name -> requestBuilder.displayName(name.getValue()));
        return wrapException(() -> futuraeRequestFactory.createPostRequest(USERS.usersPath(), requestBuilder.build()),
                e -> new FailureException("Error starting enrollment for new Airlock 2FA account", e));
    }

    public RestRequest startEnrollmentForExistingUser(String airlock2FAAccountId, Airlock2FAActivationSettings activationSettings) {
        return wrapException(() -> futuraeRequestFactory.createPostRequest(DEVICES.userSubPath(airlock2FAAccountId),
                        enrollmentRequest(activationSettings).build()),
                e -> new FailureException("Error starting enrollment for existing Airlock 2FA account", e));
    }

    /**
     * Returns the builder rather than a built request so that startEnrollmentForNewUser can add
     * the display name before build().
     */
    private AdminEnrollmentRequest.AdminEnrollmentRequestBuilder enrollmentRequest(Airlock2FAActivationSettings activationSettings) {
        return AdminEnrollmentRequest.builder()
                .activationFlowBindingEnabled(activationSettings.activationFlowBindingEnabled())
                .recoveryFlowBindingEnabled(activationSettings.recoveryFlowBindingEnabled())
                .validity(activationSettings.enrollmentTimeout());
    }

    public RestRequest getEnrollment(String activationCodeValue) {
        return futuraeRequestFactory.createGetRequest(ENROLLMENTS.subPath(activationCodeValue));
    }

    public RestRequest deleteEnrollment(String activationCodeValue) {
        return futuraeRequestFactory.createDeleteRequest(ENROLLMENTS.subPath(activationCodeValue));
    }

    /**
     * Serialized as the JSON request body. NON_NULL only affects displayName, since the other
     * fields are primitives and are always written.
     */
    @Value
    @JsonInclude(NON_NULL)
    static class AdminEnrollmentRequest {
        @JsonProperty("display_name")
        @Nullable
        String displayName;
        @JsonProperty("valid_secs")
        int validSecs;
        @JsonProperty("enrollment_flow_binding_enabled")
        boolean enrollmentFlowBindingEnabled;
        @JsonProperty("account_recovery_flow_binding_enabled")
        boolean recoveryFlowBindingEnabled;
        /**
         * short_code is initialized to true and is not a constructor parameter, so every request
         * built here sends true.
         */
        @JsonProperty("short_code")
        boolean shortCode = true;

        @Builder
        private AdminEnrollmentRequest(@Nullable String displayName, Duration validity, boolean activationFlowBindingEnabled, boolean recoveryFlowBindingEnabled) {
            this.displayName = displayName;
            // The Duration is cut to whole seconds, dropping any fraction; the one-minute timeout
            // used for account creation becomes 60.
            this.validSecs = (int) validity.toSeconds();
            // The builder's activationFlowBindingEnabled value is sent under the JSON name
            // enrollment_flow_binding_enabled.
            this.enrollmentFlowBindingEnabled = activationFlowBindingEnabled;
            this.recoveryFlowBindingEnabled = recoveryFlowBindingEnabled;
        }
    }

}
