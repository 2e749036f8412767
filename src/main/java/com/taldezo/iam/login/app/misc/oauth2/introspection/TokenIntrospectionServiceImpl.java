/*
 * Answers OAuth 2.0 token introspection requests by looking up an access or refresh token by its
 * value, checking that it belongs to a valid user, and building an active result from the token's
 * data. The lookup must succeed before the user check runs, because the user is resolved from the
 * token found. A failure at either step gives an inactive result with no details. Every outcome is
 * logged at info level through the injected appender, which adds server and token context.
 */
package com.taldezo.iam.login.app.misc.oauth2.introspection;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionResult;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionResult.ActiveTokenResultBuilder;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionService;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.introspection.OAuth2TokenIntrospectionTokenManager;

import lombok.AllArgsConstructor;

import java.time.Instant;
import java.util.Optional;

import static com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope.convertToScopeNames;
import static com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionResult.activeTokenResult;

@AllArgsConstructor
public final class TokenIntrospectionServiceImpl implements TokenIntrospectionService {

    private final OAuth2TokenIntrospectionTokenManager tokenManager;
    private final OAuth2LogMessageAppender logMessageGenerator;
    private final OAuth2UsernameTransformer usernameTransformer;
    private final ELogger logger;

    @Override
    public TokenIntrospectionResult introspect(String tokenValue) {
        // An empty Optional here covers both an unknown value and a token the manager does not
        // treat as valid; the two cases are not told apart.
        final Optional<OAuth2Token> token = tokenManager.getAccessOrRefreshTokenByTokenValue(tokenValue);
        if (token.isEmpty()) {
            logIntrospectionInformation("OAuth 2.0 Token Introspection: Requested token does not exist or is not valid.", tokenValue);
            return TokenIntrospectionResult.inactiveTokenResult().build();
        }
        // The user check takes the token found above, so it runs only after a successful lookup; a
        // token without a valid user is reported as inactive.
        final Optional<PersistentUser> persistentUser = tokenManager.validUser(token.get());
        if (persistentUser.isEmpty()) {
            logIntrospectionInformation("OAuth 2.0 Token Introspection: Requested token not assigned to valid user.", tokenValue);
            return TokenIntrospectionResult.inactiveTokenResult().build();
        }
        // Logged before the result is built, so if building it fails, this success message has
        // already been written.
        logIntrospectionInformation("OAuth 2.0 Token Introspection: Returning successful token introspection result.", tokenValue);
        return getIntrospectionResult(token.get(), persistentUser.get());
    }

    private void logIntrospectionInformation(String message, String tokenValue) {
        logger.info(logMessageGenerator.appendInstanceAndTokenInfos(message, tokenValue));
    }

    /**
     * Builds the active result from token data and the resolved user. The subject is the user's
     * name after the configured transformer is applied, not the raw stored username.
     */
    private TokenIntrospectionResult getIntrospectionResult(OAuth2Token token, PersistentUser persistentUser) {
        ActiveTokenResultBuilder builder = activeTokenResult()
                .scopes(convertToScopeNames(token.getScopes().scopesAsSet()))
                .clientId(token.getClientId().id())
                .subject(usernameTransformer.apply(persistentUser))
                .generationDate(token.getGenerationInstant().toEpochMilli());

        // Tokens without an expiry get no expiry date in the result, rather than a placeholder
        // value.
        Optional<Instant> expiry = token.getExpiry();
        if (expiry.isPresent()) {
            builder.expiryDate(expiry.get().toEpochMilli());
        }
        // Only access tokens are checked for a token binding; any other token returned by the
        // lookup leaves the binding unset.
        if (token instanceof OAuth2AccessToken accessToken) {
            accessToken.getTokenBinding().ifPresent(builder::tokenBinding);
        }

        TokenIntrospectionResult result = builder.build();
        logger.debug("Returning introspection result "  + result);
        return result;
    }
}
