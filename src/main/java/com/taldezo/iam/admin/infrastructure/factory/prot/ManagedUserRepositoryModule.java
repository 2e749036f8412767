/*
 * Binds ManagedUserRepository to ManagedUserRepositoryImpl in request scope and exposes only the
 * interface. Each HTTP request therefore gets one repository instance, while the implementation
 * binding stays private to this module.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.service.user.ManagedUserRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class ManagedUserRepositoryModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(ManagedUserRepository.class).to(ManagedUserRepositoryImpl.class).in(RequestScoped.class);
        expose(ManagedUserRepository.class);
    }
}
