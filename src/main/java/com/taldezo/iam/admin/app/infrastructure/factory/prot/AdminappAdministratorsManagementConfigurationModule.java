/*
 * Exposes the administrators-management section of the Adminapp configuration as an Optional.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsManagement;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class AdminappAdministratorsManagementConfigurationModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<AdministratorsManagement> provideAdministratorsManagementConfiguration(Adminapp adminapp) {
        // ofNullable turns a missing section into an empty Optional, but the administrators
        // configuration itself is dereferenced, so it must not be null. Unscoped, so the section
        // is looked up again on each injection.
        return Optional.ofNullable(adminapp.getAdministratorsConfiguration().getAdministratorsManagement());
    }

    @Override
    protected void configure() {
        // no guice configuration
    }
}
