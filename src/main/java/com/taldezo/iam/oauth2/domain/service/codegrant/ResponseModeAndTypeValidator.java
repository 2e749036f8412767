package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;

import java.util.Optional;

/**
 * Functional interface for validating response modes and types in OAuth2 authorization requests.
 */
@FunctionalInterface
interface ResponseModeAndTypeValidator {

	/**
	 * Returns the resolved response mode and type, or throws. Both inputs may be empty, so
	 * implementations choose defaults or reject. The builder is used to form the client error
	 * redirect.
	 */
	ValidatedResponseModeAndType validate(
			Optional<OAuth2RequestedResponseMode> requestedResponseMode,
			Optional<OAuth2ResponseType> requestedResponseType,
			OAuth2ErrorResponseBuilder errorResponseBuilder
	) throws OAuth2AuthorizationRequestValidationException;

	/**
	 * Record to encapsulate the validated response mode and type.
	 */
	record ValidatedResponseModeAndType(
			OAuth2ResponseMode responseMode,
			OAuth2ResponseType responseType
	) {
	}
}
