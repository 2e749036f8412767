/*
 * Binds Optional<SystemAvailabilityService> to an empty Optional and exposes it, so any code
 * injecting it through this module always sees no service.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.common.application.service.SystemAvailabilityService;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;

import java.util.Optional;

public class AdminSystemAvailabilityServiceModule extends PrivateModule {
    @Override
    protected void configure() {
        // The anonymous TypeLiteral subclasses keep the generic type, which a plain class literal
        // would lose.
        bind(new TypeLiteral<Optional<SystemAvailabilityService>>() {
        }).toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<SystemAvailabilityService>>() {
        });
    }
}
