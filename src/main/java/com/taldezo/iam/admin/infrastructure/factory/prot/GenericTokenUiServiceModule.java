/*
 * Exposes GenericTokenUiService and supplies it with a GenericTokenUiFactory, implemented by
 * GenericTokenUiFactoryImpl, that only this module can see.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.token.generic.GenericTokenUiService;
import com.taldezo.iam.admin.domain.service.token.generic.GenericTokenUiFactory;
import com.taldezo.iam.admin.infrastructure.service.token.generic.GenericTokenUiFactoryImpl;
import com.google.inject.PrivateModule;

public final class GenericTokenUiServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(GenericTokenUiFactory.class).to(GenericTokenUiFactoryImpl.class);
        // An untargeted, unscoped binding, so Guice constructs the concrete service class itself
        // for each injection.
        bind(GenericTokenUiService.class);
        expose(GenericTokenUiService.class);
    }
}
