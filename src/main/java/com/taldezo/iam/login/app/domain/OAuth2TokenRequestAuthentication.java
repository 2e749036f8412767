/*
 * Authenticates a request by its OAuth2 bearer access token. extractCredentialAndAuthenticate
 * reads the Authorization header and loads the token through the login token service without
 * client id validation. It then builds a user identity and roles from the token. A request without
 * a usable token yields an empty result, while a certificate-bound token yields a failed result
 * carrying a failed OAuth2 token factor. Roles come from the token scopes only when the settings
 * enable it, and both collaborators are fetched through their Provider on each use.
 */
package com.taldezo.iam.login.app.domain;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorUsage;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.authentication.AuthenticationResultImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.core.domain.model.authentication.factor.AuthenticationFactorUsageImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.login.app.application.configuration.oauth.OAuth2TokenRequestAuthenticationConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Validates OAuth2 bearer token and returns the corresponding {@link AuthenticationResult}.
 */
@LogicForConfig(OAuth2TokenRequestAuthenticationConfig.class)
public final class OAuth2TokenRequestAuthentication implements RequestAuthentication {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenRequestAuthentication.class);

    /**
     * Includes the trailing space and is matched case-insensitively, so a header of just "Bearer"
     * is not taken as a token.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final Provider<OAuth2LoginTokenService> tokenService;
    /**
     * get() is called on every extractRoles call, so the scope flag is whatever the provider
     * returns at that moment.
     */
    private final Provider<OAuth2TokenRequestAuthenticationSettings> settings;

    @Inject
    public OAuth2TokenRequestAuthentication(Provider<OAuth2LoginTokenService> tokenService,
                                            Provider<OAuth2TokenRequestAuthenticationSettings> settings) {
        this.tokenService = tokenService;
        this.settings = settings;
    }

    /**
     * Extracts the bearer token and authenticates its user. If the token is rejected, the result carries the
     * {@link AuthenticationFactorUsageImpl failing factor} as well.
     */
    @Override
    public Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request) {

        // Empty covers both a missing bearer header and a token the service could not resolve, and
        // both end in an empty result rather than a failure.
        Optional<OAuth2AccessToken> accessToken = extractCredential(request);
        if (accessToken.isEmpty()) {
            return Optional.empty();
        }
        // The identity is built before validation because the failed result below also names the
        // user.
        UserIdentity identity = createIdentity(accessToken.get());
        // Context data starts empty, and roles are empty too unless scopes are mapped to roles.
        Authentee authentee = new AuthenteeImpl(identity, extractRoles(accessToken.get()), ContextDataImpl.emptyContextData());
        // The only rejection checked here is a token binding (see validateAccessToken).
        if (!validateAccessToken(accessToken.get())) {
            return Optional.of(AuthenticationResultImpl.failedAuthenticationWithFactorCheck(
                    identity,
                    true,
                    AuthenticationFactorUsageImpl.failedFactorUsage(KnownAuthenticationFactorDetail.TOKEN_OAUTH2)
            ));
        }

        // The same OAuth2 token factor is recorded, this time as succeeded.
        return Optional.of(AuthenticationResultImpl.successfulAuthenticationWithFactorCheck(
                authentee,
                AuthenticationFactorUsageImpl.succeededFactorUsage(KnownAuthenticationFactorDetail.TOKEN_OAUTH2)
        ));
    }

    /**
     * The user id's value also serves as the provided username.
     */
    private static UserIdentity createIdentity(OAuth2AccessToken accessToken) {
        return new UserIdentity(accessToken.getUserId(), ProvidedUsername.providedUsernameOf(accessToken.getUserId().getValue()));
    }

    private Set<Role> extractRoles(OAuth2AccessToken accessToken) {
        // Example: with the flag on and scopes named openid and profile, those two names are
        // handed to RolesUtil to become roles; with the flag off the authentee gets no roles.
        if (settings.get().addScopesAsRoles()) {
            Set<String> scopeNames = OAuth2Scope.convertToScopeNames(accessToken.getScopes().scopesAsSet());
            return RolesUtil.rolesFrom(scopeNames);
        }
        else {
            return Collections.emptySet();
        }
    }

    private Optional<OAuth2AccessToken> extractCredential(Request request) {
        Optional<String> token = extractBearerToken(request);
        if (token.isEmpty()) {
            LOG.debug("No bearer token found in Authorization header.");
            return Optional.empty();
        }
        // A header holding an unknown or invalid token is logged at debug level and then treated
        // the same as having no header.
        Optional<OAuth2AccessToken> accessToken = loadAccessToken(token.get());
        if (accessToken.isEmpty()) {
            LOG.debug("Access token could not be resolved or is not valid.");
        }
        return accessToken;
    }

    private Optional<OAuth2AccessToken> loadAccessToken(String token) {
        try {
            return tokenService.get().getAccessTokenWithoutClientIdValidation(token);
        } catch (PersisterException e) {
            // Storage errors are not treated as a missing token; they are rethrown unchecked as
            // FailureException and abort the authentication.
            throw new FailureException(e);
        }
    }

    private static boolean validateAccessToken(OAuth2AccessToken token) {
        // Any present binding rejects the token, whatever it contains, and the warning is logged
        // as a configuration error.
        if (token.getTokenBinding().isPresent()) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR,
                    "Access Token for user " + LogUtil.quote(token.getUserId()) + " is certificate-bound. " +
                            "Rejecting token because certificate verification is not yet implemented."
            );
            return false;
        }

        return true;
    }

    private static Optional<String> extractBearerToken(Request request) {
        // Trims, checks the prefix, strips it and trims again, so "  bearer    abc " yields "abc",
        // while "Bearer " alone trims to "Bearer", fails the prefix check, and yields empty.
        return request.extractHeaderValue("Authorization")
                .map(StringUtils::trimToNull)
                .filter(token -> Strings.CI.startsWith(token, BEARER_PREFIX))
                .map(token -> Strings.CI.removeStart(token, BEARER_PREFIX))
                .map(StringUtils::trimToNull);
    }

    /**
     * addScopesAsRoles decides whether the token's scopes become roles of the authentee.
     */
    public record OAuth2TokenRequestAuthenticationSettings(boolean addScopesAsRoles) {
    }
}
