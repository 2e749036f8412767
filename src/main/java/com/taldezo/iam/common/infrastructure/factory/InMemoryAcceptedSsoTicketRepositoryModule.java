/*
 * Exposes the tenant id for the in-memory accepted SSO ticket repository, converting the raw value
 * from its config through TenantId.tenantId; no other bindings are made.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(InMemoryAcceptedSsoTicketRepositoryConfig.class)
public final class InMemoryAcceptedSsoTicketRepositoryModule extends PrivateModule {

    @Provides
    @Exposed
    TenantId provideTenantId(InMemoryAcceptedSsoTicketRepositoryConfig config) {
        // The conversion happens on each provision because this provider method has no scope.
        return TenantId.tenantId(config.tenantId());
    }

    @Override
    protected void configure() {
        // No additional module bindings needed
    }

}
