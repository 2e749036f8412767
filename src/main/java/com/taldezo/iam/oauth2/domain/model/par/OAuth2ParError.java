/*
 * Pairs an OAuth 2 error code with a free-text description for a PAR failure.
 */
package com.taldezo.iam.oauth2.domain.model.par;

import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

public record OAuth2ParError(OAuth2Error oAuth2Error, String description) {
}
