/*
 * Groups the collaborators that shape access token claims, such as user lookup, username and role
 * transformation and per-client extensions, with a flag that chooses whether persisted claims are
 * used. As a record, its components are fixed once it is built.
 */
package com.taldezo.iam.oauth2.application.configuration.token;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;

public record AccessTokenClaimsSettings(UserStore userStore,
                                        OAuth2UsernameTransformer usernameTransformer,
                                        RoleTransformationProvider roleTransformation,
                                        boolean isUsePersistedClaims,
                                        OAuth2ClientAccessTokenExtensionProvider clientExtensionProvider) {
}
