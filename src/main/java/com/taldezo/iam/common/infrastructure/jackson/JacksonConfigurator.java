package com.taldezo.iam.common.infrastructure.jackson;

import ch.ergon.restal.jsonapi.jackson.JsonApiJacksonConfigurator;

import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.infrastructure.HK2Configurator;
import com.taldezo.iam.common.infrastructure.factory.ObjectMapperFactory;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import jakarta.ws.rs.core.Configurable;
import jakarta.ws.rs.ext.ContextResolver;

import lombok.AllArgsConstructor;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

/**
 * Builds the shared ObjectMapper and wires it into the JAX-RS application.
 */
public class JacksonConfigurator {

    /**
     * Registers a JacksonJsonProvider in the application together with a ContextResolver that
     * supplies the configured ObjectMapper, and binds the ObjectMapperFactory.
     */
    public void configureJackson(
            Configurable<?> configurableApplication, HK2Configurator.HK2Binders binders) {

        // Must run before the mapper and its parsers are created, since it replaces the defaults
        // used by Jackson factories without their own constraints.
        setJsonFactoryConstraints();

        // default json object mapper
        ObjectMapper objectMapper = createObjectMapper();
        configurableApplication.register(JacksonJsonProvider.class);
        // The provider obtains its mapper through this resolver, so every type gets the same
        // configured instance.
        configurableApplication.register(new MapperContextResolver(objectMapper));
        binders.addFactoryBinderFor(ObjectMapperFactory.class);
    }

    /**
     * Process-wide setting; calling it again re-applies the same limits.
     */
    public static void setJsonFactoryConstraints() {
        // Numbers up to 1000 characters and nesting up to 1000 levels are accepted; larger input
        // fails parsing.
        StreamReadConstraints constraints =
                StreamReadConstraints.builder()
                        .maxNumberLength(1000)
                        .maxNestingDepth(1000)
                        // allow strings of up to 100M chars
                        .maxStringLength(100_000_000)
                        .build();
        StreamReadConstraints.overrideDefaultStreamReadConstraints(constraints);
    }

    public static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // do not generate properties with null values by default
        mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

        // write dates as formatted strings instead of timestamps
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // ignore unknown properties
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // fail deserialization on duplicate keys, strict parsing
        mapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true);
        // Numeric input for an enum is rejected instead of being mapped by ordinal.
        mapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true);
        // fail deserialization on duplicate keys, strict parsing
        mapper.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);

        // global date format
        // Jackson will take this format as expected input to parse dates
        mapper.setDateFormat(
                new SimpleDateFormat(Dates.getDatePattern(), LocaleUtil.getForSystemStrings()));

        // apply configuration required for jsonapi usage
        JsonApiJacksonConfigurator.configure(mapper);

        // The Date and LocalDate deserializers registered here decide how those values are parsed
        // from input.
        registerSerializers(mapper);
        return mapper;
    }

    private static void registerSerializers(ObjectMapper objectMapper) {
        SimpleModule module = new SimpleModule("IamModule", new Version(1, 0, 0, null, null, null));
        module.addSerializer(new OptionalStringSerializer());
        module.addSerializer(new OptionalBooleanSerializer());
        module.addSerializer(new LocalDateSerializer());
        module.addSerializer(new InstantSerializer());

        module.addDeserializer(LocalDate.class, new LocalDateDeserializer());
        module.addDeserializer(Date.class, new IamDateDeserializer());

        objectMapper.registerModule(module);
    }

    /**
     * Returns the one shared mapper regardless of the requested type.
     */
    @AllArgsConstructor
    private static class MapperContextResolver implements ContextResolver<ObjectMapper> {
        private final ObjectMapper mapper;

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }
}
