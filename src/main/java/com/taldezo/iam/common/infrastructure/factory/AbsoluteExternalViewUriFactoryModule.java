/*
 * Binds the external view URI factory interface to its implementation inside a private Guice
 * module and exposes only the interface, keeping the implementation binding hidden from other
 * modules.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactoryImpl;
import com.google.inject.PrivateModule;

public class AbsoluteExternalViewUriFactoryModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(AbsoluteExternalViewUriFactory.class).to(AbsoluteExternalViewUriFactoryImpl.class);
        expose(AbsoluteExternalViewUriFactory.class);
    }
}
