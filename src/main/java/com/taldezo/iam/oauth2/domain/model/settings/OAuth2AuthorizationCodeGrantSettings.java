/*
 * Holds the settings of the authorization code grant in final fields. Lombok generates the getters
 * that implement OAuth2OidcAuthorizationCodeGrantSettings, plus a builder and an all-argument
 * constructor.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
@AllArgsConstructor
public final class OAuth2AuthorizationCodeGrantSettings implements OAuth2OidcAuthorizationCodeGrantSettings {

    private final boolean requireRedirectUri;

    private final ScopePolicyConfig scopePolicy;

    @NonNull
    private final Set<OAuth2Scope> alwaysGrantedScopes;

    private final PkceCodeChallengeMethod pkceCodeChallengeMethod;

    private final boolean logOnInfo;

    private final boolean allowEmptyScope;

    private final int authorizationCodeExpiresIn;

    /**
     * Only this class's getter exposes this value, because the interface declares no accessor for
     * it.
     */
    private final int accessTokenExpiresIn;

    private final OAuth2ApplicationFlowSelectionSettings flowSelectionSettings;

    private final boolean pushedAuthorizationRequestsEnabled;

    private final boolean pushedAuthorizationRequestsRequired;

}
