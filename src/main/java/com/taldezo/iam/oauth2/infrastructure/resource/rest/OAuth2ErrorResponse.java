/*
 * Maps an OAuth2ValidationResult to a JAX-RS error response. The static map picks an HTTP status,
 * an optional WWW-Authenticate value and an optional JSON body from the result's status. build()
 * then applies these to a response builder. The constructor is private, so every instance comes
 * from map.
 */
package com.taldezo.iam.oauth2.infrastructure.resource.rest;

import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_CLIENT;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_REQUEST;
import static com.nimbusds.oauth2.sdk.token.BearerTokenError.INVALID_TOKEN;
import static com.nimbusds.oauth2.sdk.token.BearerTokenError.MISSING_TOKEN;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.UNAUTHORIZED;
import static java.util.Optional.empty;
import static java.util.Optional.of;

import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2ErrorResponse {

    private final Status status;
    private final Optional<String> authenticateHeader;
    private final Optional<ErrorData> errorData;

    /**
     * The switch is driven only by the result status. For example, BEARER_TOKEN_REQUIRED yields
     * 401 with the header text of BearerTokenError.MISSING_TOKEN and a body whose error is
     * INVALID_CLIENT's parameter value. Any status not listed falls to default and yields a 500
     * with neither header nor body.
     */
    public static OAuth2ErrorResponse map(final OAuth2ValidationResult validationResult) {
        return switch (validationResult.getStatus()) {
            case REQUEST_NOT_VALID -> new OAuth2ErrorResponse(BAD_REQUEST,
                    empty(),
                    of(errorData(INVALID_REQUEST, validationResult.getDescription())));
            case BEARER_TOKEN_REQUIRED -> new OAuth2ErrorResponse(UNAUTHORIZED,
                    of(authenticateHeader(MISSING_TOKEN)),
                    of(errorData(INVALID_CLIENT, validationResult.getDescription())));
            // Four distinct failure statuses share one outcome, which is 401 with an invalid_token
            // challenge header and an INVALID_CLIENT body, so callers cannot tell them apart from
            // the response.
            case BEARER_TOKEN_NOT_VALID, CLIENT_NOT_FOUND, CLIENT_LOCKED, USER_NOT_VALID ->
                    new OAuth2ErrorResponse(UNAUTHORIZED,
                    of(authenticateHeader(INVALID_TOKEN)),
                    of(errorData(INVALID_CLIENT, validationResult.getDescription())));
            // Two constants with the same simple name are involved. The header uses the Nimbus
            // BearerTokenError one and the body uses the project's OAuth2Error one, which is why
            // both are qualified here.
            case SCOPES_REQUIRED -> new OAuth2ErrorResponse(FORBIDDEN,
                    of(authenticateHeader(BearerTokenError.INSUFFICIENT_SCOPE)),
                    of(errorData(OAuth2Error.INSUFFICIENT_SCOPE, validationResult.getDescription())));
            // This is a 401 without a WWW-Authenticate header, unlike the bearer cases above.
            case BASIC_AUTH_NOT_VALID -> new OAuth2ErrorResponse(UNAUTHORIZED,
                    empty(),
                    of(errorData(INVALID_CLIENT, validationResult.getDescription())));
            default -> new OAuth2ErrorResponse(INTERNAL_SERVER_ERROR, empty(), empty());
        };
    }

    private static String authenticateHeader(final BearerTokenError bearerTokenError) {
        return bearerTokenError.toWWWAuthenticateHeader();
    }

    /**
     * An empty description becomes a null error_description field in the serialized body.
     */
    private static ErrorData errorData(final OAuth2Error oauth2Error, final Optional<String> description) {
        return new ErrorData(oauth2Error.getParameterValue(), description.orElse(null));
    }

    /**
     * The JSON content type is set even when there is no entity, as in the default 500 case.
     */
    public Response build() {
        final var response = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE);
        authenticateHeader.ifPresent(header -> response.header("WWW-Authenticate", header));
        errorData.ifPresent(response::entity);
        return response.build();
    }

    @AllArgsConstructor
    @Value
    private static class ErrorData {

        @JsonProperty("error")
        private String error;
        @JsonProperty("error_description")
        private String description;
    }
}
