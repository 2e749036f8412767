/*
 * Exposes principal information for the public login that always describes an unknown identity;
 * the provider is unscoped, so it is called again on each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.pub;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public class LoginPublicPrincipalInfoModule extends PrivateModule
{
    @Exposed
    @Provides
    PrincipalInfo providePrincipalInfo()
    {
        return PrincipalInfoImpl.forUnknownIdentity();
    }

    @Override
    protected void configure()
    {
    }

}
