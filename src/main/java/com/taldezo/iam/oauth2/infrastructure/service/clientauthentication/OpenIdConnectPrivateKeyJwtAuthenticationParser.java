/*
 * Collects client_assertion_type, client_assertion and the optional client_id from the request
 * parameters into a payload without checking the assertion itself. The class has no fields, so one
 * instance can serve all requests.
 */
package com.taldezo.iam.oauth2.infrastructure.service.clientauthentication;

import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OpenIdConnectPrivateKeyJwtAuthenticationPayload;

import java.util.Optional;

public class OpenIdConnectPrivateKeyJwtAuthenticationParser implements OAuth2ClientAuthenticationParser<OpenIdConnectPrivateKeyJwtAuthenticationPayload> {

    /** Parses the client assertion parameters of the request.
     *
     * @param request the request being parsed
     * @return an Optional that is empty when the client_assertion_type or client_assertion is not set.
     */
    @Override
    public Optional<OpenIdConnectPrivateKeyJwtAuthenticationPayload> parse(OAuth2HttpRequest request) {
        Optional<String> assertionType = request.getParameter(OAuth2Param.CLIENT_ASSERTION_TYPE.getParameterName());
        Optional<String> assertion = request.getParameter(OAuth2Param.CLIENT_ASSERTION.getParameterName());
        // client_id is passed on as an Optional, so a payload can exist without it.
        Optional<String> clientId = request.getParameter(OAuth2Param.CLIENT_ID.getParameterName());
        // Only presence of both assertion parameters is checked, not their content.
        if (assertionType.isEmpty() || assertion.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(OpenIdConnectPrivateKeyJwtAuthenticationPayload.builder()
                .assertionType(assertionType.get())
                .assertion(assertion.get())
                .clientIdFromRequest(clientId)
                .build());
    }
}
