/*
 * Turns a raw token string into a Ticket. The parser reads the string, the validation service
 * checks the parsed token, and the valid user and access token it yields go to the ticket builder.
 * A parse failure and a validation failure both surface as TicketEncodingException, with different
 * messages.
 */
package com.taldezo.iam.oauth2.application.service.token;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.parser.RawOAuth2TokenParser;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.domain.service.credential.OAuth2AccessTokenValidationService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OAuth2AccessTokenDecoderService {

	private final OAuth2AccessTokenValidationService validationService;
	private final RawOAuth2TokenParser tokenParser;
	/**
	 * When true, the token's scope names are copied into the ticket's roles.
	 */
	private final boolean addScopesAsRoles;

	public Ticket decode(final String aTicketString) throws TicketEncodingException {

		// A validation failure is the error side of the Result; it is replaced by a generic
		// exception, so the validation details do not reach the caller.
		final OAuth2AccessInfo oAuth2AccessInfo = this.decodeToAccessInfo(aTicketString).orElseThrow(
				__ -> new TicketEncodingException("Error validating token"));

		PersistentUser user = oAuth2AccessInfo.getValidUser();
		OAuth2AccessToken token = oAuth2AccessInfo.getAccessToken();

		return OAuth2TicketBuilderFactory.buildTicket(user, token, this.addScopesAsRoles);
	}
	
	private Result<OAuth2AccessInfo, OAuth2ValidationResult> decodeToAccessInfo(final String aTicketString) throws TicketEncodingException {
		// An empty parse result throws before any validation runs; otherwise the parsed token is
		// validated and that Result is returned as is.
		return tokenParser.parseRawOAuth2Token(aTicketString)
					.map(this.validationService::validateAccessToken)
					.orElseThrow(() -> new TicketEncodingException("Error parsing token"));

	}
}
