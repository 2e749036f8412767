/*
 * Assembles a request-scoped ActionAccessController from the current authentee, the access
 * controller and the optional realm context-data names, and exposes it as
 * AdminappAccessController.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.access.ActionAccessController;
import com.taldezo.iam.admin.domain.model.contextdata.AdminRealmContextDataName;
import com.taldezo.iam.admin.domain.model.contextdata.UserRealmContextDataName;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Optional;

public class AdminappAccessControllerModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    AdminappAccessController provide(@Named("authentee") Provider<Optional<Authentee>> authentee,
        Provider<Optional<AccessController>> accessController,
        Optional<UserRealmContextDataName> userRealmContextDataName,
        Optional<AdminRealmContextDataName> adminRealmContextDataName) {

        // Both Provider results are unwrapped with Optional.get(), so this provider throws
        // NoSuchElementException when the request has no authentee or no access controller; the
        // two context-data names stay Optional and are passed on unchanged.
        return ActionAccessController.builder()
            .accessController(accessController.get().get())
            .authentee(authentee.get().get())
            .userRealmContextDataName(userRealmContextDataName)
            .adminRealmContextDataName(adminRealmContextDataName)
            .build();
    }

    @Override
    protected void configure() {
        // no guice configuration
    }
}
