/*
 * A JAX-RS response filter that runs after each resource call, at a priority just above
 * Priorities.AUTHORIZATION. It first checks that configuration is present and active. Then it asks
 * UserAuthorizationValidityService for a validity error and, if one comes back, replaces the
 * response through ErrorResponse. The error code comes from the error. The log text comes from the
 * small ErrorLog builder, which picks a prefix by error kind and appends a description of the
 * invoked method.
 */
package com.taldezo.iam.login.rest.infrastructure.filter.prot.auth;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts;
import com.taldezo.iam.login.application.service.validity.UserAuthorizationValidityService;
import com.taldezo.iam.login.application.service.validity.UserValidityCheckError;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import lombok.Builder;

import java.util.Optional;

/**
 * The UserValidityFilter checks the user data on REST responses. If there is some reason that the user data is
 * invalid a connected owner can not use the REST API anymore. The REST response is changed to 403 error and is
 * returned instead of the original response.
 */
@Provider
@Priority(Priorities.AUTHORIZATION + 1)
public final class UserValidityFilter implements ContainerResponseFilter {

    /**
     * These prefixes are joined directly to the method description, so the trailing space
     * separates the two.
     */
    private static final String CHANGING_RESPONSE_INVALID_USER = "Changing REST response because user became invalid: ";
    private static final String CHANGING_RESPONSE_LOCKED_USER = "Changing REST response because user got locked: ";

    /**
     * Both dependencies are held as providers and resolved with get() on every filter call, so the
     * filter never keeps one service or metadata instance across requests.
     */
    private final jakarta.inject.Provider<UserAuthorizationValidityService> userValidityService;
    private final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData;


    @Inject
    public UserValidityFilter(jakarta.inject.Provider<UserAuthorizationValidityService> userValidityService,
            jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData) {

        this.userValidityService = userValidityService;
        this.configurationMetaData = configurationMetaData;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // before configuration exists or is inactive nobody really needs to care
        if (!configurationMetaData.get().isPresentAndActive()) {
            // The response passes through unchanged and no validity check is made.
            return;
        }

        // An empty Optional means the user is still valid and the response is left as is.
        validityError()
                .ifPresent(result -> changeResponse(requestContext, responseContext, result));
    }

    private Optional<UserValidityCheckError> validityError() {
        // Each call runs a fresh check; nothing is cached between responses.
        return userValidityService.get().checkUserValidity();
    }

    private void changeResponse(ContainerRequestContext requestContext, ContainerResponseContext responseContext,
            UserValidityCheckError error) {
        // Builds a forbidden error whose code is read from the validity error, then applies it to
        // responseContext, which is how the original response gets replaced.
        ErrorResponse
                .forbidden()
                .errorCode(error::errorCode)
                .log(ErrorLog.builder()
                        .lockMessage(CHANGING_RESPONSE_LOCKED_USER)
                        .invalidMessage(CHANGING_RESPONSE_INVALID_USER)
                        .methodDescription(ContainerRequestContexts.invocationOf(requestContext))
                        .error(error)
                        .build()
                        .toLogMessage()
                )
                .build()
                .applyTo(responseContext);
    }

    @Builder
    private static final class ErrorLog {
        private final UserValidityCheckError error;
        private final String methodDescription;
        private final String lockMessage;
        private final String invalidMessage;

        private String toLogMessage() {
            // The locked case is tested first, so an error reporting both locked and invalid gets
            // the lock prefix, such as "Changing REST response because user got locked: " followed
            // by the method description.
            if (error.isLockedUser()) {
                return lockMessage + methodDescription;
            }
            if (error.isInvalidUser()) {
                return invalidMessage + methodDescription;
            }
            // Used when neither flag is set; this text carries no method description.
            return "unknown validity problem";
        }
    }
}
