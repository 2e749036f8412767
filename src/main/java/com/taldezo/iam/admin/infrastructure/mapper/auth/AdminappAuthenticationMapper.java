/*
 * Registers three one-way Orika class maps for the admin app's authentication responses on the
 * MapperFactory passed to the constructor, along with the converter that unwraps Optional values.
 * Language settings differ from their data only in one renamed field. The instance tag and the
 * custom URLs each need explicit handling.
 */
package com.taldezo.iam.admin.infrastructure.mapper.auth;

import com.taldezo.iam.admin.application.service.settings.AdminappCustomUrlSettings;
import com.taldezo.iam.admin.domain.model.system.IamInstance;
import com.taldezo.iam.admin.infrastructure.mapper.prot.AdminOrikaConverters;
import com.taldezo.iam.admin.infrastructure.transfer.response.AdminappLanguageSettingsData;
import com.taldezo.iam.admin.infrastructure.transfer.response.CustomUrlData;
import com.taldezo.iam.admin.infrastructure.transfer.response.IamInstanceData;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;

/**
 * Defines the adminapp mappings.
 */
public class AdminappAuthenticationMapper {

    /**
     * Creates a new instance and registers the mappings in the provided {@link MapperFactory}.
     *
     * @param mapperFactory the factory to register the mappings in
     */
    public AdminappAuthenticationMapper(MapperFactory mapperFactory) {
        // Registered on this factory so that the class maps below can fill plain fields from
        // Optional-valued properties.
        mapperFactory.getConverterFactory().registerConverter(new AdminOrikaConverters.OptionalValueConverter());
        registerIamInstanceDataMapping(mapperFactory);
        registerAdminappLanguageSettingsDataMapping(mapperFactory);
        registerCustomUrlDataMapping(mapperFactory);
    }

    private static void registerAdminappLanguageSettingsDataMapping(MapperFactory mapperFactory) {
        // validLanguages is copied into supportedLanguages, and byDefault maps all other
        // properties whose names match.
        mapperFactory.classMap(LocalePreferenceConfiguration.class, AdminappLanguageSettingsData.class)
                .field("validLanguages", "supportedLanguages")
                .byDefault()
                .register();
    }

    /**
     * The optional tag is unwrapped: an absent tag stays unset.
     */
    private static void registerIamInstanceDataMapping(MapperFactory mapperFactory) {
        // The tag is left out of the name-based mapping so that only mapAtoB below writes it.
        mapperFactory.classMap(IamInstance.class, IamInstanceData.class)
                .exclude("tag")
                .byDefault()
                .customize(new CustomMapper<IamInstance, IamInstanceData>() {
                    @Override
                    public void mapAtoB(IamInstance instance, IamInstanceData data, MappingContext context) {
                        data.setTag(instance.getTag().orElse(null));
                    }
                })
                .register();
    }

    private static void registerCustomUrlDataMapping(MapperFactory mapperFactory) {
        // The source values are read through the customLoginUrl() and afterLogoutUrl() methods
        // named in braces rather than through bean getters. Without byDefault, these two fields
        // are the only ones copied.
        mapperFactory.classMap(AdminappCustomUrlSettings.class, CustomUrlData.class)
                .field("customLoginUrl:{customLoginUrl}", "customLoginUrl")
                .field("afterLogoutUrl:{afterLogoutUrl}", "afterLogoutUrl")
                .register();
    }

}
