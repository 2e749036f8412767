/*
 * The request URI returned for a pushed request and how long it stays valid.
 */
package com.taldezo.iam.oauth2.domain.model.par;

import java.time.Duration;

public record OAuth2ParResponse(OAuth2ParRequestUri requestUri, Duration expiresIn) {
}
