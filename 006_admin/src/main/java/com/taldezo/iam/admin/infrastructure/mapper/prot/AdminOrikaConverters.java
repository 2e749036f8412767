package com.taldezo.iam.admin.infrastructure.mapper.prot;

import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.converter.ConverterFactory;

/**
 * Registers admin-specific converters.
 */
public class AdminOrikaConverters {

    /**
     * Creates a new instance configuring the provided mapper factory.
     *
     * @param mapperFactory the factory to configure
     */
    public AdminOrikaConverters(MapperFactory mapperFactory) {
        configureAll(mapperFactory);
    }

    /**
     * Converters registered here are global and are picked by source and destination type in any
     * mapping on this factory.
     */
    private void configureAll(MapperFactory mapperFactory) {
        final ConverterFactory converterFactory = mapperFactory.getConverterFactory();
        converterFactory.registerConverter(new VerificationContextToMtanTokenOtpDataConverter());
        converterFactory.registerConverter(new VerifyOtpRequestToOtpVerificationContextConverter());
    }
}
