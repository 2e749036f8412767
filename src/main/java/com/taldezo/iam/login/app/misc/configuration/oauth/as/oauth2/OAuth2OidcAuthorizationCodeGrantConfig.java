/*
 * Groups the code, token, scope and consent settings that both authorization code variants supply,
 * so code reading them through the combined getter of the grants configuration does not depend on
 * which variant was chosen. Settings that may be left unconfigured come back as Optional, while
 * lifetimes are plain ints and scope processors and always-granted scopes are lists.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2;

import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopeTranslatorSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopesSettingsConfig;
import com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParConfig;
import com.taldezo.iam.oauth2.application.configuration.token.AccessTokenFormatConfig;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;

import java.util.List;
import java.util.Optional;

/**
 * Common interface for OAuth 2.0 Authorization Code Grant and OpenID Connect Authorization Code Grant specific
 * configuration that can be obtained from the OAuth2AuthorizationCodeGrantConfig or OpenIdConnectAuthorizationCodeGrantConfig
 * configuration plugin depending on which one is selected.
 */
public interface OAuth2OidcAuthorizationCodeGrantConfig {
    boolean isAllowEmptyScope();

    boolean isRequireRedirectURI();

    PkceCodeChallengeMethod getPkceCodeChallengeMethod();

    /**
     * An empty result means no pushed authorization request settings are configured for the
     * selected variant.
     */
    Optional<OAuth2ParConfig> getPushedAuthorizationRequests();

    int getAuthorizationCodeExpiresIn();

    int getAccessTokenExpiresIn();

    boolean isSingleUseAccessTokens();

    AccessTokenFormatConfig getAccessTokenFormat();

    boolean isInvalidateOldAccessTokensOnRefresh();

    int getRefreshTokenExpiresIn();

    boolean isGenerateRefreshToken();

    boolean isSingleUseRefreshTokens();

    /**
     * Unlike the other durations, the grace period is Optional, so callers must handle its absence
     * rather than rely on a value from this interface.
     */
    Optional<Integer> getGracePeriod();

    Optional<OAuth2ScopeTranslatorSpec> getScopeTranslator();

    List<OAuth2TokenEndpointGrantedScopeProcessorConfig> getGrantedScopeProcessors();

    Optional<OAuth2ConsentConfig> getConsent();

    Optional<ApplicationIdConfig> getFlowApplicationId();

    OAuth2ScopesSettingsConfig getScopeFiltering();

    List<String> getAlwaysGrantedScopes();
}
