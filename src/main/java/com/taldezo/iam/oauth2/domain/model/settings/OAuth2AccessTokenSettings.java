/*
 * Immutable bundle of what access-token issuing needs: the lifetime, the token generator, optional
 * JWT format settings, whether claims are persisted, and collaborators for user lookup, username
 * transformation, role transformation and an optional grants-session service.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenGenerator;

import java.util.Optional;

/**
 * The record adds no validation, so components may be null; absence is expressed through the
 * Optional components instead.
 */
public record OAuth2AccessTokenSettings(int tokenExpiresIn,
                                        OAuth2TokenGenerator tokenGenerator,
                                        Optional<JwtAccessTokenFormatSettings> settings,
                                        boolean persistClaims,
                                        UserStore userStore,
                                        OAuth2UsernameTransformer usernameTransformer,
                                        RoleTransformationProvider roleTransformationProvider,
                                        Optional<OAuth2GrantsSessionService> sessionService) {
}
