/*
 * Supplies an empty list of removed-role mappings to the rest of the injector.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.flow.shared.application.configuration.RemovedRolesMapping;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;

import java.util.Collections;
import java.util.List;

public final class RemovedRolesMappingsModule extends PrivateModule {
  @Override
  protected void configure() {
    // The anonymous subclass keeps the generic argument, so the key is List<RemovedRolesMapping>,
    // not a raw List.
    TypeLiteral<List<RemovedRolesMapping>> typeLiteral = new TypeLiteral<>() {};

    bind(typeLiteral).toInstance(Collections.emptyList());
    expose(typeLiteral);
  }
}
