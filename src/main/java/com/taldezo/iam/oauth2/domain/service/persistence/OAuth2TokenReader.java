/*
 * Looks up OAuth 2.0 tokens for one authorization server, stored as generic token beans, and turns
 * each bean into its typed token class. Every query starts from a filter scoped to the configured
 * authorization server. It is then narrowed by subtype identifier (generic data element 1),
 * session (element 6), user, hash, serial id or active flag, and the beans the data provider
 * returns pass through getSpecificToken. A full token string is first parsed into a key and a
 * secret. The key selects candidate rows by serial id, and the secret is checked against each
 * stored hash. When several rows match, the single-token lookups for sessions and linked access
 * tokens return empty instead of picking one.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.parser.RawOAuth2TokenParser;
import com.taldezo.iam.oauth2.domain.model.token.AbstractTokenTableOAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.LinkedTokenReference;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token.OAuth2TokenType;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableAccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableAuthorizationCode;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableRefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDToken;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectTokenTableIDToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.binary.Base64;

import static com.taldezo.iam.oauth2.domain.service.OAuth2TokenFilterFactory.oAuth2TokenFilterForAs;

@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class OAuth2TokenReader {
    @NonNull private final TokenDataProvider tokenDataProvider;
    @NonNull private final RawPasswordHash   hashFunction;
    @NonNull private final ELogger           logger;

    @NonNull private final OAuth2TokenRepresentation tokenRepresentation;
    @NonNull private final AuthorizationServerId     authorizationServerId;

    /**
     * Wraps a bean in the token class for the subtype stored in element 1. A switch expression
     * over the enum must cover every OAuth2TokenType constant, so a new subtype needs a case here.
     */
    @VisibleForTesting
    static OAuth2Token getSpecificToken(TokenBean delegate) {
        // The null check comes first, so a null delegate reaches the exception rather than failing
        // on getType.
        if (delegate == null || !delegate.getType().equals(KnownTokenTypes.OAUTH2.getId())) {
            throw new IllegalStateException("Cannot instantiate OAuth 2.0 Token from this generic token delegate (null or wrong token type).");
        }
        final OAuth2TokenType subtype = AbstractTokenTableOAuth2Token.getTokenTypeForDbIdentifier(delegate.getGenericDataElement1());
        return switch(subtype) {
            case AUTHORIZATION_CODE -> new OAuth2TokenTableAuthorizationCode(delegate);
            case ACCESS_TOKEN -> new OAuth2TokenTableAccessToken(delegate);
            case REFRESH_TOKEN -> new OAuth2TokenTableRefreshToken(delegate);
            case OPENID_CONNECT_ID_TOKEN -> new OpenIDConnectTokenTableIDToken(delegate);
        };
    }

    /**
     * Gives a result only when exactly one ID token row carries this session id. Zero rows are
     * logged at info and several at warn, and both return empty.
     */
    public Optional<OpenIDConnectIDToken> getIDTokenWithSession(final String sessionID) throws PersisterException {
        // Search for an ID Token using the session ID.
        final List<TokenBean> idTokenList = tokenDataProvider.get(oAuth2TokenFilterForAs(authorizationServerId).filterGenericDataElement1(AbstractTokenTableOAuth2Token.getDbIdentifierForTokenType(OAuth2TokenType.OPENID_CONNECT_ID_TOKEN)).filterGenericDataElement6(sessionID));

        // A duplicate is treated as ambiguous, so no ID token is chosen for the session.
        if (idTokenList.size() > 1) {
            // Multiple ID Tokens with the same session.
            logger.warn(LogTypes.PLUGIN_INFO, "Multiple OpenID Connect ID Tokens found with same session " + sessionID + "! Returning absent.");
            return Optional.empty();
        }

        if (idTokenList.isEmpty()) {
            logger.info(LogTypes.PLUGIN_INFO, "No OpenID Connect ID Token found for session " + sessionID + ".");
            return Optional.empty();
        }

        // Use the specific subclass of the recovered generic token/bean.
        return Optional.of((OpenIDConnectIDToken) getSpecificToken(idTokenList.getFirst()));
    }

    /**
     * Returns active tokens of every subtype in the session. getTokens wraps a PersisterException
     * in FailureException, so no checked exception reaches the caller.
     */
    public List<OAuth2Token> getActiveTokensOfSession(String sessionIdentifier) {
        TokenFilter tokenFilter = oAuth2TokenFilterForAs(authorizationServerId).filterActive(true).filterGenericDataElement6(sessionIdentifier);
        return getTokens(tokenFilter);
    }

    /**
     * Finds the access token by type, the refresh token's user and session, the hash in the
     * reference, and the reference's key when it has one. It does not filter on the active flag.
     */
    public Optional<OAuth2AccessToken> getAccessTokenLinkedWithRefreshToken(final OAuth2RefreshToken refreshToken) throws PersisterException {
        if (!refreshToken.hasAccessTokenReference()) {
            return Optional.empty();
        }
        final List<TokenBean> tokenList = tokenDataProvider
                .get(getFilterForAccessTokenLinkedWithRefreshToken(refreshToken, refreshToken.getAccessTokenReference().orElseThrow()));
        // More than one row means key and hash do not pick out a single token, so the reference is
        // treated as unresolved.
        if (tokenList.size() > 1) {
            logger.warn(LogTypes.PLUGIN_INFO,
                    "Multiple OAuth 2.0 Access Tokens found with same key and hash! Disregard existence. If this occurs often, the space of possible token strings is way too small and compromises security.");
            return Optional.empty();
        }
        if (tokenList.isEmpty()) {
            return Optional.empty();
        }
        final OAuth2Token oauth2Token = getSpecificToken(tokenList.getFirst());
        return Optional.of((OAuth2AccessToken) oauth2Token);
    }

    /**
     * Lists active refresh tokens in the same session and drops the given one by comparing hashed
     * secrets. For example, with active A, B and C in a session, passing A returns B and C. The
     * filter has no user condition.
     */
    public List<OAuth2RefreshToken> getOtherActiveRefreshTokensWithSameSession(final OAuth2RefreshToken refreshToken) throws PersisterException {
        return tokenDataProvider
                .get(oAuth2TokenFilterForAs(authorizationServerId).filterActive(true)
                        .filterGenericDataElement1(AbstractTokenTableOAuth2Token.getDbIdentifierForTokenType(OAuth2TokenType.REFRESH_TOKEN))
                        .filterGenericDataElement6(refreshToken.getSessionId().getId()))
                .stream()
                .map(OAuth2TokenReader::getSpecificToken)
                .map(OAuth2RefreshToken.class::cast)
                .filter(token -> !token.getHashedTokenSecret().equals(refreshToken.getHashedTokenSecret())).collect(Collectors.toList());
    }

    /**
     * A string the parser cannot read gives empty without querying. Otherwise the matching token
     * is returned whatever its active flag.
     */
    public Optional<OAuth2Token> getActiveOrInactiveTokenFromProviderWithFullTokenString(String tokenString, OAuth2TokenType subtype) throws PersisterException {
        final Optional<RawOAuth2Token> rawToken = tokenParser().parseRawOAuth2Token(tokenString);
        if (rawToken.isPresent()) {
            return getTokenFromProvider(rawToken.get(), subtype);
        }
        return Optional.empty();
    }

    /**
     * Same as the method above, but it adds the active filter, so a deactivated token is not
     * found.
     */
    public Optional<OAuth2Token> getActiveTokenFromProviderWithFullTokenString(String tokenString, OAuth2TokenType subtype) throws PersisterException {
        final Optional<RawOAuth2Token> token = tokenParser().parseRawOAuth2Token(tokenString);
        if (token.isPresent()) {
            return getActiveTokenFromProvider(token.get(), subtype);
        }
        return Optional.empty();
    }

    /**
     * Element 2 holds the token hash. When the reference carries no token key, only type, user,
     * hash and session select the row.
     */
    private TokenFilter getFilterForAccessTokenLinkedWithRefreshToken(final OAuth2RefreshToken refreshToken, final LinkedTokenReference accessTokenRef) {
        final TokenFilter filter = oAuth2TokenFilterForAs(authorizationServerId).filterGenericDataElement1(AbstractTokenTableOAuth2Token.getDbIdentifierForTokenType(OAuth2TokenType.ACCESS_TOKEN))
                .filterSingleUser(refreshToken.getUserId().getValue()).filterGenericDataElement2(accessTokenRef.getTokenHash())
                .filterGenericDataElement6(refreshToken.getSessionId().getId());
        if (accessTokenRef.getTokenKey().isPresent()) {
            filter.filterSerialId(accessTokenRef.getTokenKey().get().getValue());
        }
        return filter;
    }

    private Optional<OAuth2Token> getActiveTokenFromProvider(final RawOAuth2Token rawToken, final OAuth2TokenType subtype) throws PersisterException {
        final TokenFilter filter = createTokenFilterForKeyLookup(rawToken, subtype);
        // The result is not reassigned, so the active condition is added to the same filter
        // instance that is passed on below.
        filter.filterActive(true);
        return getTokenByFilter(rawToken, filter, hashFunction, tokenDataProvider);
    }

    private Optional<OAuth2Token> getTokenFromProvider(final RawOAuth2Token rawToken, final OAuth2TokenType subtype) throws PersisterException {
        final TokenFilter filter = createTokenFilterForKeyLookup(rawToken, subtype);
        return getTokenByFilter(rawToken, filter, hashFunction, tokenDataProvider);
    }

    /**
     * Only the subtype and the token key, as serial id, go into the query. The secret is never
     * queried and is checked afterwards against each row's hash.
     */
    private TokenFilter createTokenFilterForKeyLookup(final RawOAuth2Token rawToken, final OAuth2TokenType subtype) {
        return oAuth2TokenFilterForAs(authorizationServerId).filterGenericDataElement1(AbstractTokenTableOAuth2Token.getDbIdentifierForTokenType(subtype))
                .filterSerialId(rawToken.getTokenKey().getValue());
    }

    private List<OAuth2Token> getTokens(TokenFilter filter) {
        try {
            // Each bean is wrapped by getSpecificToken, so a bean that is not an OAuth 2.0 token
            // throws IllegalStateException.
            return tokenDataProvider.get(filter).stream().map(OAuth2TokenReader::getSpecificToken).collect(Collectors.toList());
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Checks the raw secret against each candidate in the order the provider returns them and
     * returns the first match. For example, if two rows share the key and only the second hash
     * fits, the second is returned. If none fits, the result is empty.
     */
    private static Optional<OAuth2Token> getTokenByFilter(final RawOAuth2Token rawToken, final TokenFilter filter, RawPasswordHash passwordHash,
                                                          TokenDataProvider tokenDataProvider) throws PersisterException {
        for (final TokenBean tokenBean : tokenDataProvider.get(filter)) {
            final OAuth2Token token = getSpecificToken(tokenBean);
            // Hash comparison needs OAuth2TokenWithHash, so a candidate without a hashed secret
            // throws ViolationException instead of being skipped.
            if (!(token instanceof OAuth2TokenWithHash)) {
                throw new ViolationException("OAuth 2.0 Token of type " + token.getOAuth2TokenSubtype() + " is no token with a hashed secret.");
            }
            // The stored hash is Base64 text, decoded to bytes before it is handed to
            // checkPasswordHash.
            if (passwordHash.checkPasswordHash(rawToken.getSecretTokenString(), Base64.decodeBase64(((OAuth2TokenWithHash) token).getHashedTokenSecret()))) {
                return Optional.of(token);
            }
        }
        return Optional.empty();
    }

    /**
     * Builds a new parser on each call, using the injected token representation.
     */
    private RawOAuth2TokenParser tokenParser() {
        return new RawOAuth2TokenParser(tokenRepresentation);
    }
}
