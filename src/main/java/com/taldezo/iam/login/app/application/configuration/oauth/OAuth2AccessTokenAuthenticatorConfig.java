/*
 * Exposes an OAuth 2.0 access token check as a pluggable authenticator whose settings come from
 * plugin configuration. After configuration activation, init installs a resolver for authorization
 * server settings and a memoized factory. The first authenticate call resolves the referenced
 * server in the configured context and builds a one-shot authenticator from that server's token
 * service, user loader and integration loggers plus the three boolean flags. Later calls reuse
 * that instance, and the session argument plays no part in the result.
 */
package com.taldezo.iam.login.app.application.configuration.oauth;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.EmptyAuthenticationSession;
import com.taldezo.iam.login.app.misc.configuration.OAuth2AuthorizationServersConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2ClientCertificateTokenBindingVerifier;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationContextField;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import lombok.NoArgsConstructor;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

@Plugin(
        displayName = "OAuth 2.0 Access Token Authenticator",
        description = "<p>Authenticator that validates an OAuth 2.0 Access Token against the local persistence layer.</p>" +
                "<p><b>Note:</b> When using certificate-bound access tokens with this Authenticator a \"Certificate Token Credential Extractor\" must "
                + "be used as credential extractor to successfully authenticate the access token.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OAuth2AccessTokenAuthenticatorConfig implements Authenticator {

    @PluginProperty(
            displayName = "OAuth 2.0 Authorization Server Reference",
            optional = false,
            description = "The unique identifier of the Authorization Server.<br>" +
                    "This must reference an Authorization Server in the top-level OAuth 2.0 Settings of the Loginapp.")
    private OAuth2ASIdentifierConfig authorizationServerReference;

    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = "Controls whether the user's roles from the persistency layer are added to the authenticated user.")
    private boolean addRolesFromPersistence;

    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = "Controls whether the Access Token's scopes are added as roles to the authenticated user.")
    private boolean addScopesAsRoles;

    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = "Controls whether the context data from the persistence layer is added to the authenticated user.")
    private boolean addContextDataFromPersistence;

    /**
     * Starts as the default context and is replaced only through context field injection; the
     * builder constructor does not set it, so builder-made instances resolve the server in the
     * default context.
     */
    @ConfigurationContextField
    private ConfigurationContext context = ConfigurationContext.defaultContext();

    /**
     * Maps a server ID and a context to that server's settings; an empty result makes the memoized
     * factory throw on the first authenticate call.
     */
    private BiFunction<AuthorizationServerId, ConfigurationContext, Optional<? extends OAuth2AuthorizationServerConfigSpec>> asConfigResolvcer;

    /**
     * Null until init runs, so init must have been called before authenticate.
     */
    private Supplier<OAuth2AccessTokenOneShotAuthenticator> authenticator;

    @AfterConfigActivation
    void init() {
        this.asConfigResolvcer = OAuth2AuthorizationServersConfig::getASConfigById;
        // Memoizing defers the server lookup to the first authenticate call and runs it once;
        // Guava does not cache a thrown exception, so while the server is missing each call
        // repeats the lookup and throws again.
        this.authenticator = Suppliers.memoize(() -> {
            AuthorizationServerId asId = AuthorizationServerId.authorizationServerId(authorizationServerReference.getIdentifier());
            OAuth2AuthorizationServerConfigSpec asConfigSpec = this.asConfigResolvcer.apply(asId, context)
                    .orElseThrow(() -> new IllegalStateException("Configuration for OAuth 2.0 authorization server with ID " + LogUtil.quote(asId.id())
                            + " in context " + context.getIdentifier() + " is required"));
            return OAuth2AccessTokenOneShotAuthenticator.builder()
                    .logger(asConfigSpec.getIntegrationLogger(OAuth2AccessTokenOneShotAuthenticator.class))
                    .accessTokenProvider(at -> asConfigSpec.loginTokenService().getAccessTokenWithoutClientIdValidation(at.getToken()))
                    .bindingVerifier(OAuth2ClientCertificateTokenBindingVerifier.builder()
                            .logger(asConfigSpec.getIntegrationLogger(OAuth2ClientCertificateTokenBindingVerifier.class))
                            .build())
                    .userLoader(asConfigSpec.getUserLoader())
                    .addRolesFromPersistence(addRolesFromPersistence)
                    .addScopesAsRoles(addScopesAsRoles)
                    .addContextDataFromPersistence(addContextDataFromPersistence)
                    .authPluginContextValue(authPluginClassContextValue())
                    .authMethodShortName("OAuth2 Access Token Authenticator.")
                    .build();
        });
    }

    /**
     * Replaces the resolver that the memoized factory reads; init assigns the resolver
     * unconditionally and the factory reads the field only when it first runs, so this takes
     * effect only if called after init and before the first authenticate.
     */
    @VisibleForTesting
    OAuth2AccessTokenAuthenticatorConfig setAsConfigResolvcer(
            BiFunction<AuthorizationServerId, ConfigurationContext, Optional<? extends OAuth2AuthorizationServerConfigSpec>> asConfigResolvcer) {
        this.asConfigResolvcer = asConfigResolvcer;
        return this;
    }

    /**
     * Passes only the credential to the shared one-shot authenticator; the session is ignored.
     */
    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credential) throws AuthenticatorException {
        return authenticator.get().authenticate(credential);
    }

    /**
     * Returns a new empty session on every call, since authenticate never reads the session.
     */
    @Override
    public AuthenticationSession getAuthenticationSession() {
        return new EmptyAuthenticationSession();
    }

    /**
     * Lombok generates a builder over these four values; boolean builder fields left unset are
     * false, not the true defaults declared on the properties, and init is not run here.
     */
    @lombok.Builder
    public OAuth2AccessTokenAuthenticatorConfig(
            OAuth2ASIdentifierConfig authorizationServerReference,
            boolean addRolesFromPersistence,
            boolean addScopesAsRoles,
            boolean addContextDataFromPersistence) {
        this.authorizationServerReference = authorizationServerReference;
        this.addRolesFromPersistence = addRolesFromPersistence;
        this.addScopesAsRoles = addScopesAsRoles;
        this.addContextDataFromPersistence = addContextDataFromPersistence;
    }
}
