/*
 * Maps a prompt=none authorization request URI to an optional redirect URI.
 */
package com.taldezo.iam.authentication.application.service.oauth2;

import java.net.URI;
import java.util.Optional;

public interface OpenIdConnectPromptNoneAuthorizationService {
	Optional<URI> accessWithPromptNone(URI requestUri);
}
