package com.taldezo.iam.admin.infrastructure.mapper.prot;

import java.util.Optional;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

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
        converterFactory.registerConverter(new OptionalValueConverter());
    }

    /**
     * An optional value of the domain (such as a certificate's serial number) becomes its value,
     * or null when it is empty, in a field of the value's type.
     */
    public static final class OptionalValueConverter extends CustomConverter<Optional<?>, Object> {

        @Override
        public boolean canConvert(Type<?> sourceType, Type<?> destinationType) {
            return Optional.class.equals(sourceType.getRawType()) && sourceType.getNestedType(0) != null
                    && destinationType.isAssignableFrom(sourceType.getNestedType(0));
        }

        @Override
        public Object convert(Optional<?> source, Type<?> destinationType, MappingContext mappingContext) {
            return source.orElse(null);
        }
    }
}
