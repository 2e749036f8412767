/*
 * Holds the token endpoint URI from which access tokens are requested.
 */
package com.taldezo.iam.oauth2.domain.model.valueprovider;

import java.net.URI;

public record OAuth2AccessTokenSettings(URI tokenEndpointURL) {
}
