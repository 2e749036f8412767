package com.taldezo.iam.login.rest.infrastructure.factory.pub;

import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.shared.infrastructure.service.NoMetadataProvider;
import com.google.inject.PrivateModule;

/**
 * Binds a dummy {@link MetadataProvider} for the public login so that dependency injection does not fail.
 */
public final class LoginPublicMetadataProviderModule extends PrivateModule
{
    @Override
    protected void configure()
    {
        // One shared instance serves all injections. The expose call makes it visible outside this
        // private module.
        bind(MetadataProvider.class).toInstance(new NoMetadataProvider());
        expose(MetadataProvider.class);
    }

}
