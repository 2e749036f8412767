/*
 * Token exchange rule that issues an access token for a subject token. canHandle accepts a request
 * only if the requested token type is supported, the rule condition matches and the actor token
 * validates. These checks run in that order and stop at the first that fails. issueAccessToken
 * validates the subject token and passes its data to the token issuer. It turns either kind of
 * failure into a token exchange error response. All collaborators are provider-backed and resolved
 * on each call.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtRuleConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2SubjectTokenValidation;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.OAuth2TokenExchangeRule;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.condition.OAuth2TokenExchangeRuleCondition;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.validation.OAuth2ActorTokenValidation;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeGrantTokenIssuer;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.net.URI;
import java.util.Optional;

import static com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType.ACCESS_TOKEN;
import static com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType.JWT;
import static com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse.tokenExchangeErrorResponse;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_REQUEST;

@SuppressWarnings("checkstyle:DesignForExtension")
@Builder
@LogicForConfig(OAuth2TokenExchangeJwtRuleConfig.class)
public final class OAuth2TokenExchangeJwtRule implements OAuth2TokenExchangeRule {

    private final Provider<OAuth2TokenExchangeRuleCondition> condition;
    private final Provider<OAuth2SubjectTokenValidation> subjectTokenValidation;
    private final Provider<OAuth2ActorTokenValidation> actorTokenValidation;
    private final Provider<OAuth2TokenExchangeGrantTokenIssuer> tokenIssuer;
    private final Provider<IntegrationLoggerFactory> loggerFactory;

    @Inject
    public OAuth2TokenExchangeJwtRule(
        Provider<OAuth2TokenExchangeRuleCondition> condition,
        Provider<OAuth2SubjectTokenValidation> subjectTokenValidation,
        Provider<OAuth2ActorTokenValidation> actorTokenValidation,
        Provider<OAuth2TokenExchangeGrantTokenIssuer> tokenIssuer,
        Provider<IntegrationLoggerFactory> loggerFactory
    ) {
        this.condition = condition;
        this.subjectTokenValidation = subjectTokenValidation;
        this.actorTokenValidation = actorTokenValidation;
        this.tokenIssuer = tokenIssuer;
        this.loggerFactory = loggerFactory;
    }

    /**
     * The condition and actor token checks are not reached when the requested token type is
     * rejected, so those checks never see such requests.
     */
    @Override
    public boolean canHandle(OAuth2TokenExchangeGrantRequest grantRequest) {
        return canHandleRequestedTokenType(grantRequest)
            && condition.get().matches(grantRequest)
            && actorTokenValidation.get().isValid(grantRequest);
    }

    @Override
    public Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse>
    issueAccessToken(OAuth2Client client, OAuth2ClientAuthentication clientAuthentication, OAuth2TokenExchangeGrantRequest grantRequest) {

        // The issuer runs only on a successful subject token validation and receives the validated
        // token data.
        return subjectTokenValidation.get().validate(grantRequest.getSubjectToken())
            .mapResult(subjectTokenData ->
                tokenIssuer.get().issueAccessToken(client, clientAuthentication, grantRequest, subjectTokenData)
                    .or(issuerError -> {
                        getLogger().info("Unable to issue access token: " + issuerError.description());
                        return failure(INVALID_REQUEST, "Unable to issue access token: " + issuerError.description(), 400);
                    })
            ).orMapFailure(OAuth2TokenExchangeJwtRule::subjectTokenValidationFailure);
    }

    /**
     * Uses one fixed description for every validation error, so the response does not reveal why
     * the subject token was rejected. No status code is passed, so the error response's own
     * default applies.
     */
    private static Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> subjectTokenValidationFailure(OAuth2Error error) {
        return Result.failure(tokenExchangeErrorResponse(error, "Subject token could not be verified"));
    }

    private static Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> failure(OAuth2Error error, String description, int statusCode) {
        return Result.failure(tokenExchangeErrorResponse(error, description, statusCode));
    }

    /**
     * An absent requested token type is accepted, as are the JWT and access token types. For
     * example, a request naming some other token type is rejected and logged.
     */
    private boolean canHandleRequestedTokenType(OAuth2TokenExchangeGrantRequest grantRequest) {
        Optional<OAuth2TokenExchangeTokenType> requestedTokenType = grantRequest.getRequestedTokenType();
        boolean valid = requestedTokenType.isEmpty()
            || requestedTokenType.get().equals(JWT)
            || requestedTokenType.get().equals(ACCESS_TOKEN);

        if (!valid) {
            // The token type URI is quoted through LogUtil.logSafeQuote before it goes into the
            // log message.
            getLogger().info("Unsupported requested token type: " +
                LogUtil.logSafeQuote(
                    requestedTokenType.map(OAuth2TokenExchangeTokenType::toURI)
                        .map(URI::toASCIIString)
                        .orElse("<none>")));
        }
        return valid;
    }

    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2TokenExchangeJwtRule.class);
    }
}
