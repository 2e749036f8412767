/*
 * Exposes the paging limits for REST requests, built per request from the default and maximum page
 * sizes in the admin app REST configuration.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.AdminappRestConfigSpec;
import com.taldezo.iam.base.infrastructure.validation.PageParameterLimits;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class PagingParameterLimitationsModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    PageParameterLimits providePageParameterLimits(AdminappRestConfigSpec adminappRestConfig){
        // Argument order matters: default page size first, then maximum page size.
        return new PageParameterLimits(adminappRestConfig.getDefaultPageSize(), adminappRestConfig.getMaxPageSize());
    }

    @Override
    protected void configure() {
    }
}
