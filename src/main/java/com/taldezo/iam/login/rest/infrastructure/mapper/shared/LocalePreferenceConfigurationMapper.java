/*
 * Registers an Orika class map on the given factory that renames validLanguages to
 * availableLanguages and copies the other same-named properties of the locale preference
 * configuration to its transfer form.
 */
package com.taldezo.iam.login.rest.infrastructure.mapper.shared;

import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.flow.ui.infrastructure.transfer.response.LocalePreferenceConfigurationData;

import ma.glasnost.orika.MapperFactory;

public class LocalePreferenceConfigurationMapper {

    public LocalePreferenceConfigurationMapper(MapperFactory factory) {
        configure(factory);
    }

    private void configure(MapperFactory factory) {
        factory.classMap(LocalePreferenceConfiguration.class, LocalePreferenceConfigurationData.class)
                .field("validLanguages", "availableLanguages")
                .byDefault()
                .register();
    }
}
