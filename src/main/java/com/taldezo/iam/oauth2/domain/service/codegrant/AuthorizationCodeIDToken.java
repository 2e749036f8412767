package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;

import lombok.NonNull;
import lombok.Value;

/**
 * This data object represents an authorization code and an ID Token to be returned for the Authorization Code Flow.
 */
@Value
public class AuthorizationCodeIDToken {

    /**
     * Both fields are required; Lombok throws a NullPointerException at construction if either is
     * null.
     */
    @NonNull
    RawOAuth2TokenWithHash authorizationCode;

    @NonNull
    OpenIDConnectIDToken idToken;

}
