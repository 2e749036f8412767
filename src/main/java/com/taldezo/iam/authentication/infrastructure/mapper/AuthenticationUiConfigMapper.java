/*
 * Registers an Orika class map between the additional authentication target settings and their
 * response data type when the mapper is constructed, matching fields by name.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.flow.ui.infrastructure.settings.AdditionalAuthenticationTargetsSettings;
import com.taldezo.iam.flow.ui.infrastructure.transfer.response.AdditionalAuthenticationTargetsData;

import ma.glasnost.orika.MapperFactory;

public class AuthenticationUiConfigMapper {

    public AuthenticationUiConfigMapper(MapperFactory mapperFactory) {
        configure(mapperFactory);
    }

    private void configure(MapperFactory mapperFactory) {
        // byDefault pairs same-named fields, and register() adds the map to the factory, so it
        // must stay the last call in the chain.
        mapperFactory.classMap(AdditionalAuthenticationTargetsSettings.class, AdditionalAuthenticationTargetsData.class)
            .byDefault()
            .register();
    }
}
