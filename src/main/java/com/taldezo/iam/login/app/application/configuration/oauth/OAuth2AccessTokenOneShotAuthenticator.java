/*
 * Authenticates a single request from an OAuth 2.0 access token credential. The provider looks the
 * token up, and a token bound to a certificate is kept only when the binding verifier accepts the
 * credential's certificate; the user is then loaded for the token and checked for validity and
 * lock. On success an authentee is built whose roles and context data depend on three flags. Every
 * returned result, failed or not, gets the plugin context value, the method short name and the
 * token authentication method added. Failures in loading the token or the user surface as
 * AuthenticatorException, not as a failed result.
 */
package com.taldezo.iam.login.app.application.configuration.oauth;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.CertificateTokenCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingClientCertificateCredential;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenBinding;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBindingVerifier;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import static java.lang.String.format;

/**
 * Instances are built only through the builder; Lombok's non-null checks make build() throw if the
 * logger, provider, verifier, user loader, short name or context value is missing, while unset
 * flags stay false.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
final class OAuth2AccessTokenOneShotAuthenticator {

    @NonNull
    private final ELogger logger;
    @NonNull
    private final OneShotAccessTokenProvider accessTokenProvider; // NOSONAR
    @NonNull
    private final OAuth2TokenBindingVerifier bindingVerifier;
    @NonNull
    private final OAuth2UserLoader userLoader;

    /**
     * These three flags are read only in buildAuthentee and shape a successful authentee's roles
     * and context data.
     */
    private final boolean addRolesFromPersistence;
    private final boolean addScopesAsRoles;
    private final boolean addContextDataFromPersistence;

    @NonNull
    private final String authMethodShortName;
    @NonNull
    private final AuthPluginContextValue authPluginContextValue;

    /**
     * Metadata is added to every result the internal step returns, but not when it throws, since
     * an exception leaves no result to decorate.
     */
    AuthenticationResult authenticate(Credential credential) throws AuthenticatorException {
        return addResultMetaData(authenticateInternal(credential));
    }

    private AuthenticationResult authenticateInternal(Credential credential) throws AuthenticatorException {
        if (!(credential instanceof TokenCredential)) {
            throw new AuthenticatorException("Token credential expected.");
        }

        Optional<OAuth2AccessToken> accessToken = findAndValidateAccessToken((TokenCredential) credential);

        // An absent token covers both a token the provider does not return and one rejected by the
        // binding check; both report TOKEN_WRONG with the OAuth2 token factor marked failed.
        if (accessToken.isEmpty()) {
            logger.debug("No valid Access Token found.");
            return addFactor(AuthenticationFailedToken.TOKEN_WRONG.createResult());
        }

        // Load and check user
        var user = userLoader.getUser(accessToken.get());
        // A token whose user cannot be loaded is treated as an error, not as a failed login.
        if (user.isEmpty()) {
            throw new AuthenticatorException("Error while loading user from persistence.");
        }
        // Validity is checked before the lock, so a user who is both invalid and locked gets
        // USER_INVALID. These two failures skip addFactor, leaving factor info to
        // addResultMetaData.
        if (!user.get().getUserValidity().isValid()) {
            logger.debug(format(
                "Failed to authenticate user '%s' from OAuth 2.0 Access Token. User invalid.",
                user.get().getName()));
            return AuthenticationFailed.USER_INVALID.createResult();
        }
        if (user.get().isLocked()) {
            logger.debug(format(
                "Failed to authenticate user '%s' from OAuth 2.0 Access Token. User locked.",
                user.get().getName()));
            return AuthenticationFailed.USER_LOCKED.createResult();
        }
        logger.debug(format(
            "Successfully authenticated user '%s' from OAuth 2.0 Access Token.",
            user.get().getName()));

        return addFactor(new AuthenticationSuccessful(buildAuthentee(user.get(), accessToken.get())));
    }

    /**
     * Unbound tokens pass through unchanged via orElse(true). For example, a certificate-bound
     * token arriving in a plain TokenCredential makes verifyBoundToken return false, the filter
     * empties the Optional, and the caller reports TOKEN_WRONG.
     */
    private Optional<OAuth2AccessToken> findAndValidateAccessToken(TokenCredential credential)
        throws AuthenticatorException {
        try {
            return accessTokenProvider.accessToken(credential) // Load access token
                // Check Access Token binding
                .filter(accessToken -> accessToken.getTokenBinding()
                    .map(binding -> verifyBoundToken(credential, binding)).orElse(true));
        } catch (PersisterException e) {
            throw new AuthenticatorException("Error while loading Access Token from persistence.", e);
        }
    }

    /**
     * Only a CertificateTokenCredential carries a certificate, so any other credential type
     * rejects a bound token. The rejection is logged at info level so the mismatch is visible
     * without debug logging.
     */
    private boolean verifyBoundToken(TokenCredential credential, OAuth2TokenBinding binding) {
        if (!(credential instanceof CertificateTokenCredential)) {
            logger.info("Access token was bound to a certificate but the credential does not contain a "
                + "certificate. Consider using \"Certificate Token Credential Extractor\" instead. "
                + "Rejecting access token.");
            return false;
        }
        var certificate = ((CertificateTokenCredential) credential).getCertificate();
        return bindingVerifier.verify(binding, Optional.of(new OAuth2TokenBindingClientCertificateCredential(certificate)));
    }

    /**
     * Roles are collected in a HashSet, so a formatted persisted role equal to a scope name ends
     * up only once; with both role flags off, the authentee gets no roles here.
     */
    private Authentee buildAuthentee(PersistentUser user, OAuth2Token token) {
        Set<String> roles = new HashSet<>();
        if (addRolesFromPersistence) {
            roles.addAll(user.getRoles().stream().map(Role::formatRole).collect(Collectors.toSet()));
        }
        if (addScopesAsRoles) {
            roles.addAll(OAuth2Scope.convertToScopeNames(token.getScopes().scopesAsSet()));
        }
        Authentee authentee = new AuthenteeImpl(user.getName(), roles);
        if (addContextDataFromPersistence) {
            authentee.getContextDataContainer().putAll(user.getContextData());
        }
        return authentee;
    }

    /**
     * Tags the result with the OAuth2 token factor, marked succeeded or failed to match the result
     * itself.
     */
    private static AuthenticationResult addFactor(AuthenticationResult result) {
        return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.TOKEN_OAUTH2,
            result.authenticationSucceeded()));
    }

    /**
     * Mutates the given result in place and returns the same instance.
     */
    private AuthenticationResult addResultMetaData(AuthenticationResult result) {
        result.addValueToContextData("authPluginClassName", authPluginContextValue.contextValue());
        result.addValueToContextData("authMethodShortDesc", authMethodShortName);
        result.initializeAuthenticationFactorInfoIfNotSet();
        result.setAuthenticationMethod(KnownAuthenticationMethods.TOKEN);
        return result;
    }
}
