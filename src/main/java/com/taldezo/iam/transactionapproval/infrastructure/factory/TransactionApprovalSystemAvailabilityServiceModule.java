/*
 * Declares that transaction approval has no system availability service by binding an empty
 * Optional and exposing it.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.application.service.SystemAvailabilityService;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;

import java.util.Optional;

public class TransactionApprovalSystemAvailabilityServiceModule extends PrivateModule {
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void configure() {
        // The anonymous TypeLiteral subclass keeps the generic type
        // Optional<SystemAvailabilityService> at runtime, which erasure would otherwise lose.
        final TypeLiteral<java.util.Optional<SystemAvailabilityService>> type = new TypeLiteral<>() {
        };
        bind(type).toInstance(Optional.empty());
        expose(type);
    }
}
