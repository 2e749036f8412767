package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.clientcredentialsgrant;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;

import java.util.Optional;

/**
 * Exactly one of the access token response and the error response is present. The private
 * constructors are the only way to build an instance, and each sets one and clears the other.
 */
public final class OAuth2V3ClientCredentialsGrantRequestHandlerResult {

    /**
     * Used as an error result in case of an unauthorized client (client found but it is locked).
     */
    public static final ErrorObject LOCKED_UNAUTHORIZED_CLIENT = new ErrorObject(OAuth2Error.UNAUTHORIZED_CLIENT.getCode(), "Client locked", OAuth2Error.UNAUTHORIZED_CLIENT.getHTTPStatusCode());

    private final Optional<AccessTokenResponse> accessTokenResponse;
    private final Optional<TokenErrorResponse> errorResponse;

    /**
     * Creates a result for success.
     *
     * @param accessTokenResponse the access token response to return.
     * @return result to return.
     */
    public static OAuth2V3ClientCredentialsGrantRequestHandlerResult clientCredentialsGrantSuccessResult(AccessTokenResponse accessTokenResponse) {
        return new OAuth2V3ClientCredentialsGrantRequestHandlerResult(accessTokenResponse);
    }

    /**
     * Creates a result for failure.
     *
     * @param errorObject the error object to return.
     * @return result to return.
     */
    public static OAuth2V3ClientCredentialsGrantRequestHandlerResult clientCredentialsGrantErrorResult(ErrorObject errorObject) {
        // The HTTP status of the error response comes from the given ErrorObject. For
        // LOCKED_UNAUTHORIZED_CLIENT that is the status of unauthorized_client.
        return new OAuth2V3ClientCredentialsGrantRequestHandlerResult(new TokenErrorResponse(errorObject));
    }

    /**
     * Constructor for success result.
     *
     * @param accessTokenResponse the access token response to return.
     */
    private OAuth2V3ClientCredentialsGrantRequestHandlerResult(AccessTokenResponse accessTokenResponse) {
        // A null response fails here with a NullPointerException, so a success result always holds
        // a token response.
        this.accessTokenResponse = Optional.of(accessTokenResponse);
        this.errorResponse = Optional.empty();
    }

    /**
     * Constructor for error result.
     *
     * @param error the error to return.
     */
    private OAuth2V3ClientCredentialsGrantRequestHandlerResult(TokenErrorResponse error) {
        this.accessTokenResponse = Optional.empty();
        this.errorResponse = Optional.of(error);
    }

    /**
     * Provides the response argument to be returned for the incoming request.
     *
     * @return response argument to be returned for the incoming request.
     */
    public TokenResponse response() {
        if (accessTokenResponse.isPresent()) {
            return accessTokenResponse.get();
        }
        // This throws only if neither response is present, which the constructors rule out.
        return errorResponse.orElseThrow();
    }
}
