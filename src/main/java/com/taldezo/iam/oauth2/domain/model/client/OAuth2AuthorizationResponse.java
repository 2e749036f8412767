/*
 * Parses the query string of an OAuth 2.0 authorization redirect with the Nimbus SDK and exposes
 * it as either a success view or an error view. The static factory splits the query into
 * parameters and lets AuthorizationResponse.parse decide which kind it is. Parse failures become
 * OAuth2ParseException. Exactly one of successResponse and errorResponse is non-empty, since both
 * test indicatesSuccess on the same wrapped response.
 */
package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.common.domain.model.QueryString;
import com.taldezo.iam.oauth2.domain.model.State;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Response;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.URLUtils;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import static java.lang.String.format;

public final class OAuth2AuthorizationResponse {

    private final AuthorizationResponse response;

    /**
     * Private, so instances come only from a response that parsed successfully.
     */
    private OAuth2AuthorizationResponse(AuthorizationResponse response) {
        this.response = response;
    }

    public static OAuth2AuthorizationResponse oAuth2AuthorizationResponse(QueryString queryString) throws OAuth2ParseException {
        return parseAuthorizationResponse(URLUtils.parseParameters(queryString.getValue()));
    }

    private static OAuth2AuthorizationResponse parseAuthorizationResponse(Map<String, List<String>> queryParams) throws OAuth2ParseException {
        try {
            // The URI argument is fixed, so nothing in it comes from the query; the parameters
            // alone decide whether a success or an error response is built.
            AuthorizationResponse nimbusResponse = AuthorizationResponse.parse(URI.create("oauth2-client"), queryParams);
            return new OAuth2AuthorizationResponse(nimbusResponse);
        } catch (ParseException | IllegalArgumentException e) {
            throw new OAuth2ParseException(format("Error parsing OAuth 2.0 authorization response: %s", e.getMessage()), e);
        }
    }

    /**
     * A success response without state or code still yields a result; the missing part becomes an
     * empty Optional inside it rather than an error.
     */
    public Optional<OAuth2AuthorizationSuccessResponse> successResponse() {
        return Optional.of(response)
                       .filter(Response::indicatesSuccess)
                       .map(AuthorizationResponse::toSuccessResponse)
                       .map(nimbusResponse -> new OAuth2AuthorizationSuccessResponse(getState(nimbusResponse).orElse(null),
                                                                                     getAuthorizationCode(nimbusResponse).orElse(null)));
    }

    public Optional<OAuth2AuthorizationErrorResponse> errorResponse() {
        return nimbusErrorResponse()
                .map(nimbusResponse -> mapErrorObjectToResponse(nimbusResponse.getErrorObject()));
    }

    /**
     * A null error object yields a response with neither code nor description, which renders as
     * "[no code]: [no description]".
     */
    private static OAuth2AuthorizationErrorResponse mapErrorObjectToResponse(ErrorObject errorObject) {
        var errorObjectOptional = Optional.ofNullable(errorObject);
        return new OAuth2AuthorizationErrorResponse(errorObjectOptional.map(ErrorObject::getCode).orElse(null),
                                                    errorObjectOptional.map(ErrorObject::getDescription).orElse(null));
    }

    private Optional<AuthorizationErrorResponse> nimbusErrorResponse() {
        return Optional.of(response)
                       .filter(Predicate.not(AuthorizationResponse::indicatesSuccess))
                       .map(AuthorizationResponse::toErrorResponse);
    }

    /**
     * Unwraps the Nimbus identifier to its string before wrapping it in the domain State type; an
     * absent state stays empty.
     */
    private static Optional<State> getState(AuthorizationSuccessResponse nimbusResponse) {
        return Optional.ofNullable(nimbusResponse.getState())
                       .map(Identifier::getValue)
                       .map(State::state);
    }

    private static Optional<OAuth2AuthorizationSuccessResponse.OAuth2AuthorizationCode> getAuthorizationCode(AuthorizationSuccessResponse nimbusResponse) {
        return Optional.ofNullable(nimbusResponse.getAuthorizationCode())
                       .map(Identifier::getValue)
                       .map(OAuth2AuthorizationSuccessResponse.OAuth2AuthorizationCode::oAuth2AuthorizationCode);
    }

}
