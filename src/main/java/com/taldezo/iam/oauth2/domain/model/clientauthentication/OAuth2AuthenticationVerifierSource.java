/*
 * Port that looks up stored verification data for the client id named in a payload; the Optional
 * covers unknown clients.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;

import java.util.Optional;

public interface OAuth2AuthenticationVerifierSource {

    Optional<OAuth2ClientAuthenticationData> verificationData(OAuth2AuthClientId clientIdFromPayload);
}
