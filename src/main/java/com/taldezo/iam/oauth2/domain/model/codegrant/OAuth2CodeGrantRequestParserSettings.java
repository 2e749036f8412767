/*
 * Settings for parsing OAuth2 code-grant requests; they also provide the handler settings and the
 * redirect URI verifier.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectUriVerifier;

public interface OAuth2CodeGrantRequestParserSettings {

    boolean isRequireRedirectUri();

    OAuth2CodeGrantRequestHandlerSettings requestHandlerSettings();

    OAuth2RedirectUriVerifier redirectUriVerifier();

}
