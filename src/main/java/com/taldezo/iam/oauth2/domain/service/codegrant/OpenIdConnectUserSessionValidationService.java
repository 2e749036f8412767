package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;

/**
 * Implementations receive the attributes produced by the request validator, which include the
 * prompt values and max age.
 */
public interface OpenIdConnectUserSessionValidationService {

	/**
	 * Determines whether a fresh authentication of the subject is required based on the given authentication code request
	 * attributes.
	 *
	 * @param request authentication attributes of a given authentication code flow request,
	 * @return {@code true} if re-authentication of the subject is required, or else {@code false}.
	 */
	boolean isReauthenticationRequired(OpenIdConnectAuthenticationRequestAttributes request);
}
