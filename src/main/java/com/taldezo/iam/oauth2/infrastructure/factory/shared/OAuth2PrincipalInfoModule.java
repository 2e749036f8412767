/*
 * Exposes a principal info for an unknown identity, because the OAuth2 service has no identified
 * principal.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class OAuth2PrincipalInfoModule extends PrivateModule {

    @Exposed
    @Provides
    PrincipalInfo providePrincipalInfo() {
        // Without a scope annotation, Guice calls this for each injection, so callers get a fresh
        // unknown-identity object each time.
        return PrincipalInfoImpl.forUnknownIdentity();
    }

    @Override
    protected void configure() { }
}
