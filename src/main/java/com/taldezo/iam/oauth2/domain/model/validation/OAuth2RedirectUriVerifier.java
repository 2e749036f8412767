/*
 * Strategy deciding whether a client may use a given redirect URI string.
 */
package com.taldezo.iam.oauth2.domain.model.validation;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

public interface OAuth2RedirectUriVerifier {
    boolean allowed(OAuth2ClientId oAuth2ClientId, String redirectUri);
}
