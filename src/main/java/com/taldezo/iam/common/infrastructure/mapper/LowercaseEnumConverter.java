/*
 * Orika converter from any enum value to a String.
 */
package com.taldezo.iam.common.infrastructure.mapper;

import java.util.Locale;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

/**
 * The converter behind ConverterId.LOWERCASE_ENUM_CONVERTER: an enum value becomes its name in
 * lower case, e.g. DELIVERED becomes "delivered".
 */
public final class LowercaseEnumConverter extends CustomConverter<Enum<?>, String> {

    @Override
    public String convert(Enum<?> source, Type<? extends String> destinationType, MappingContext mappingContext) {
        // Locale.ROOT keeps the result independent of the default locale, where Turkish rules, for
        // example, would turn "I" into a dotless i.
        return source.name().toLowerCase(Locale.ROOT);
    }
}
