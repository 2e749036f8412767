/*
 * Issues an access token for a token-exchange grant by handing the request to the first configured
 * rule whose canHandle accepts it. The rule list is read from its provider on every call. When no
 * rule matches, including when the list is empty, the result is an invalid_target error response
 * with HTTP 400.
 */
package com.taldezo.iam.oauth2.infrastructure.service.tokenexchange;

import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;
import static com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse.tokenExchangeErrorResponse;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_TARGET;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.OAuth2TokenExchangeRule;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeTokenIssuingService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Implementation of {@link OAuth2TokenExchangeTokenIssuingService} that delegates to the list of
 * {@link OAuth2TokenExchangeRule}s.
 */
public final class OAuth2TokenExchangeTokenIssuingServiceImpl
        implements OAuth2TokenExchangeTokenIssuingService {

    /**
     * A single static logger is shared by all instances.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenExchangeTokenIssuingServiceImpl.class);

    /**
     * List order decides precedence, because only the first matching rule is used.
     */
    private final Provider<List<OAuth2TokenExchangeRule>> tokenExchangeRules;

    @Inject
    public OAuth2TokenExchangeTokenIssuingServiceImpl(
            final Provider<List<OAuth2TokenExchangeRule>> tokenExchangeRules) {
        this.tokenExchangeRules = tokenExchangeRules;
    }

    @Override
    public Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> issueAccessToken(
            final OAuth2Client client, final OAuth2ClientAuthentication authentication,
            final OAuth2TokenExchangeGrantRequest grantRequest) {
        // For rules [A, B] where both accept the request, only A issues the token and B's
        // canHandle is never called, because findFirst stops the stream at the first match.
        return tokenExchangeRules.get().stream()
                .filter(rule -> rule.canHandle(grantRequest))
                .findFirst()
                .map(rule -> rule.issueAccessToken(client, authentication, grantRequest))
                .orElseGet(() -> {
                    LOG.info(OAUTH2_MESSAGE, "Unable to issue access token: no matching token exchange rule found");
                    // Only the no-match case produces this error; failures returned by a matching
                    // rule pass through unchanged.
                    return failure(INVALID_TARGET, "No matching token exchange rule for request", HTTP_BAD_REQUEST);
                });
    }

    /**
     * Wraps an OAuth2 error, description and HTTP status into a failed Result carrying a
     * token-exchange error response.
     */
    private static Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> failure(
            final OAuth2Error error, final String description, final int statusCode) {
        return Result.failure(tokenExchangeErrorResponse(error, description, statusCode));
    }
}
