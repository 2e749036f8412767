/*
 * Holds the configuration of a token controller for OAuth 2.0 tokens: a required token data
 * provider, a required session repository configuration, and an optional consent repository
 * configuration. It has no configurable identifier, so both id methods derive from the ID
 * constant. The accessors omit the "get" prefix and return the fields as stored, except that the
 * consent repository is wrapped in an Optional.
 */
package com.taldezo.iam.admin.application.configuration.oauth2;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.oauth2.application.configuration.consentstorage.OAuth2ConsentRepositoryConfig;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;

@Plugin(
        displayName = "OAuth 2.0 Token Controller",
        description = "Token controller to manage a user's OAuth 2.0 Tokens."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OAuth2TokenController implements TokenController {

    /**
     * The annotation marks a static constant rather than a field, so getConfiguredId and
     * getTokenControllerId both resolve to "OAUTH2".
     */
    @TokenControllerId
    public static final String ID = "OAUTH2";

    @PluginProperty(
            optional = false,
            description = "Token Data Provider responsible for persisting OAuth 2.0 Tokens.",
            globalPluginReference = "globalTokenDataProvider")
    private TokenDataProvider tokenDataProvider;

    @PluginProperty(
            optional = false,
            description = "OAuth 2.0 session repository repository config."
    )
    private OAuth2SessionRepositoryConfig sessionRepository;

    @PluginProperty(
            optional = true,
            displayName = "OAuth 2.0 Consent Repository",
            description = "Configures a repository storing OAuth 2.0 consent decisions."
    )
    private OAuth2ConsentRepositoryConfig consentRepository;

    @Override
    public AuthenticationMethodId getConfiguredId() {
        return authMethodId(ID);
    }

    @Override
    public String getTokenControllerId() {
        return ID;
    }

    /**
     * Returns the field as stored, which is null when the instance was made without setting it,
     * for example through the no-args constructor.
     */
    public TokenDataProvider tokenDataProvider() {
        return tokenDataProvider;
    }

    /**
     * Returns the field as stored, which is likewise null when the instance was made without
     * setting it.
     */
    public OAuth2SessionRepositoryConfig sessionRepository() {
        return sessionRepository;
    }

    /**
     * The consent repository is an optional property, so a missing one is returned as an empty
     * Optional instead of null.
     */
    public Optional<OAuth2ConsentRepositoryConfig> consentRepository() {
        return Optional.ofNullable(consentRepository);
    }

}
