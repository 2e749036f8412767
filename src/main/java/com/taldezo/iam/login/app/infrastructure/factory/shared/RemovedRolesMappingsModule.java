/*
 * Exposes, per HTTP request, the removed-roles mappings from the Loginapp gateway configuration.
 * There is an empty list when no gateway configuration exists.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.flow.shared.application.configuration.RemovedRolesMapping;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.configuration.gateway.LoginappGatewayConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Collections;
import java.util.List;

public final class RemovedRolesMappingsModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    List<RemovedRolesMapping> provideRemovedRolesMappings(Loginapp loginapp) {
        // An empty list, not an error, is the result for deployments without a gateway
        // configuration.
        return loginapp.getGatewayConfig().map(LoginappGatewayConfig::getRemovedRolesMappings).orElseGet(Collections::emptyList);
    }

    @Override
    protected void configure() {
        // Empty
    }

}
