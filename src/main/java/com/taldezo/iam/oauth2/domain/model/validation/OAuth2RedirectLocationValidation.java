package com.taldezo.iam.oauth2.domain.model.validation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.net.URI;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Validates the provided redirect_uri or default redirect_uri configuration.
 * In general, there must be a redirect_uri in the HTTP request from the client, explicitly and its value
 * must be contained in a provided list of allowed redirect_uris.
 * <p/>
 * Additionally, the redirect_uri can be missing in the request if:
 * <ul>
 *     <li>{@code isRequireRedirectUri} is {@code false} (by default)</li>
 *     <li>and a default redirect_uri is given {@code hasDefaultRedirectUri}</li>
 * </ul>
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
@Builder
public final class OAuth2RedirectLocationValidation {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2RedirectLocationValidation.class);

	@NonNull OAuth2ClientId oAuth2ClientId;

	@NonNull OAuth2RedirectUriVerifier redirectUriVerifier;

	boolean isRequireRedirectUri;

	boolean hasDefaultRedirectUri;

	@NonNull
	@Getter
	@Accessors(fluent = true)
	Optional<URI> redirectUriFromRequest;

	/**
	 * Both checks must pass. An absent URI passes only when it is not required and the client has
	 * a default.
	 */
	public boolean isRedirectUriFromRequestValid() {
		return isRequestRedirectUriPresentIfRequiredByConfig()
				&& isRedirectUriFromRequestValidIfPresent();
	}

	private boolean isRequestRedirectUriPresentIfRequiredByConfig() {
		// When a redirect_uri is required, a default is ignored and only presence counts.
		if (isRequireRedirectUri) {
			return redirectUriFromRequest.isPresent();
		} else if (redirectUriFromRequest.isEmpty() && !hasDefaultRedirectUri) {
			LOG.debug("No redirect_uri in request and no default redirect URI available for client.");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * An absent URI counts as valid here, because whether absence is acceptable is decided by the
	 * presence check.
	 */
	private boolean isRedirectUriFromRequestValidIfPresent() {
		if (redirectUriFromRequest.isPresent()) {
			return isRedirectUriValid(redirectUriFromRequest.get());
		} else {
			return true;
		}
	}

	private boolean isRedirectUriValid(URI uri) {
		// The verifier compares the URI in its toString() form against the client's registered
		// strings.
		return redirectUriVerifier.allowed(oAuth2ClientId, uri.toString());
	}

}
