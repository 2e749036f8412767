/*
 * Builds the maintenance-message service when the Adminapp configuration has a maintenance-message
 * section, and exposes it as an Optional once per HTTP request. The service gets the configured
 * persister, the signing logger, the current administrator and two validator chains from the
 * helper below: one used when creating messages and one used when updating them.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.maintenancemessages.MaintenanceMessageConfiguration;
import com.taldezo.iam.admin.application.service.maintenancemessage.MaintenanceMessageService;
import com.taldezo.iam.admin.application.service.maintenancemessage.validation.MaintenanceMessageLocationValidator;
import com.taldezo.iam.admin.application.service.maintenancemessage.validation.MaintenanceMessageNameValidator;
import com.taldezo.iam.admin.application.service.maintenancemessage.validation.MaintenanceMessageTranslationsValidator;
import com.taldezo.iam.admin.application.service.maintenancemessage.validation.MaintenanceMessageValidityDateValidator;
import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.core.domain.model.validation.MultiValidator;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public final class AdminappMaintenanceMessageServiceModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    Optional<MaintenanceMessageService> provide(
            Provider<Adminapp> adminappProvider,
            SigningLogger signingLogger,
            CurrentAdministrator admin
    ) {
        // Adminapp is fetched through its Provider inside this request-scoped call. A null
        // maintenance-message configuration gives an empty Optional, so no service and no
        // validators are built. The create and update chains differ only in the name validator's
        // mode, and both share the persister also handed to the service.
        return Optional.ofNullable(adminappProvider.get().getMaintenanceMessageConfiguration())
                .map(mmConfig -> MaintenanceMessageService.builder()
                        .persister(mmConfig.getPersister())
                        .createValidator(validators(mmConfig, MaintenanceMessageNameValidator.ValidatorMode.CREATE))
                        .updateValidator(validators(mmConfig, MaintenanceMessageNameValidator.ValidatorMode.UPDATE))
                        .signingLogger(signingLogger)
                        .admin(admin)
                        .build()
                );
    }

    /**
     * Each call builds new validator instances combining four checks on a MaintenanceMessage: the
     * name check, which uses the persister and the given create or update mode; the location check
     * against the configured location names; the translations check against the configured
     * languages; and the default validity-date check.
     */
    private static Validator<MaintenanceMessage> validators(
            MaintenanceMessageConfiguration mmConfig, MaintenanceMessageNameValidator.ValidatorMode mode) {
        return MultiValidator.withValidators(
            MaintenanceMessageNameValidator.builder()
                    .mode(mode)
                    .persister(mmConfig.getPersister())
                    .build(),
            MaintenanceMessageLocationValidator.builder()
                    .supportedLocations(mmConfig.getLocationNames())
                    .build(),
            MaintenanceMessageTranslationsValidator.builder()
                    .supportedLanguages(mmConfig.getLanguages())
                    .build(),
            MaintenanceMessageValidityDateValidator.defaultValidator()
        );
    }

    @Override
    protected void configure() {
        // no guice configuration
    }
}
