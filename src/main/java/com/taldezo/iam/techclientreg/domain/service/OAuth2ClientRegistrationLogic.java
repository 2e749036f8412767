/*
 * Defines the pluggable logic that performs OAuth 2.0 dynamic client registration, tied to
 * OAuth2ClientRegistrationConfig through the LogicForConfig annotation. registerClient reports its
 * outcome through the nested response type, which holds either a registered client or a
 * registration error, never both. Callers should check isSuccess first, because asking for the
 * wrong side throws a FailureException.
 */
package com.taldezo.iam.techclientreg.domain.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientRegistrationConfig;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

@LogicForConfig(OAuth2ClientRegistrationConfig.class)
public interface OAuth2ClientRegistrationLogic {

    /**
     * Register a client as specified by OAuth 2.0 Dynamic Client Registration.
     *
     * @param request client registration request
     */
    OAuth2ClientRegistrationResponse registerClient(OAuth2ClientRegistrationRequest request);

    /**
     * Instances can only be built through success or failure, since the constructor is private.
     * One of the two Optionals is therefore always present and the other always empty.
     */
    class OAuth2ClientRegistrationResponse {

        private final Optional<OAuth2TechClient> client;
        private final Optional<OAuth2ClientRegistrationError> error;

        public static OAuth2ClientRegistrationResponse success(OAuth2TechClient client) {
            // Optional.of throws NullPointerException on a null client, so a success response can
            // never hold an empty client.
            return new OAuth2ClientRegistrationResponse(Optional.of(client), Optional.empty());
        }

        public static OAuth2ClientRegistrationResponse failure(OAuth2ClientRegistrationError error) {
            return new OAuth2ClientRegistrationResponse(Optional.empty(), Optional.of(error));
        }

        /**
         * Success is decided from the client alone. A failure response never holds a client, so
         * this returns false for every failure.
         */
        public boolean isSuccess() {
            return client.isPresent();
        }

        public OAuth2TechClient getClient() {
            return client.orElseThrow(() -> new FailureException("Trying to get client from error response"));
        }

        public OAuth2ClientRegistrationError getError() {
            return error.orElseThrow(() -> new FailureException("Trying to get error from success response"));
        }

        @SuppressFBWarnings(justification = "generated code")
        private OAuth2ClientRegistrationResponse(Optional<OAuth2TechClient> client, Optional<OAuth2ClientRegistrationError> error) {
            this.client = client;
            this.error = error;
        }
    }
}
