/*
 * Hooks an Orika converter into a mapper factory so Optional<String> settings fields map to plain
 * String response fields; the registration happens as a side effect of constructing this class.
 */
package com.taldezo.iam.flow.ui.infrastructure.mapper;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

import java.util.Optional;

/**
 * Registers the conversions needed to map UI settings to their response data: optional values of
 * the settings become nullable strings.
 */
public final class UiSettingsBeanMappings {

    public UiSettingsBeanMappings(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new OptionalStringConverter());
    }

    /**
     * Example: Optional.of("de") maps to de, and an empty Optional maps to null.
     */
    static final class OptionalStringConverter extends CustomConverter<Optional<String>, String> {

        @Override
        public String convert(Optional<String> source, Type<? extends String> destinationType, MappingContext mappingContext) {
            // An absent value maps to null, so the response field stays unset.
            return source.orElse(null);
        }
    }
}
