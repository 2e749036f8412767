/*
 * Registers an Orika class map that copies only the UI tenant id from the global UI attributes to
 * the static UI configuration data.
 */
package com.taldezo.iam.login.rest.infrastructure.mapper.shared;

import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.transfer.response.StaticUiConfigurationData;

import ma.glasnost.orika.MapperFactory;

public class StaticUiSettingsConfigurationMapper {

    public StaticUiSettingsConfigurationMapper(MapperFactory factory) {
        configure(factory);
    }

    private void configure(MapperFactory factory) {
        // The braces make Orika read the source through a uiTenantId() method instead of a bean
        // getter.
        factory.classMap(GlobalUiAttributes.class, StaticUiConfigurationData.class)
                .field("uiTenantId:{uiTenantId}", "uiTenantId")
                .register();
    }
}
