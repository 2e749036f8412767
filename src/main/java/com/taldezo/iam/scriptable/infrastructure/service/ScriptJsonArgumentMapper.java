/*
 * Converts script inputs into plain maps, lists and scalar values by running them through one
 * shared Jackson mapper. Objects become maps of their properties, and java.time values become
 * strings or numbers. A conversion failure becomes a ScriptError whose message includes no input
 * values.
 */
package com.taldezo.iam.scriptable.infrastructure.service;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.scriptable.domain.service.ScriptArgumentMapper;
import com.taldezo.iam.scriptable.domain.service.ScriptError;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Maps script inputs through their JSON form: objects become maps, collections lists. Dates
 * without time (LocalDate) become "yyyy-MM-dd" strings; date-time values become epoch
 * milliseconds.
 */
public final class ScriptJsonArgumentMapper implements ScriptArgumentMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(ScriptJsonArgumentMapper.class);

    /**
     * Captures the generic target type so that convertValue builds a Map<String, Object>.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() { };

    /**
     * One mapper, configured once and shared by all calls. The custom module is added after
     * JavaTimeModule, so its serializers for LocalDate and LocalDateTime replace that module's
     * defaults. With timestamps enabled and nanoseconds disabled, other java.time values such as
     * Instant become epoch milliseconds. Disabling FAIL_ON_EMPTY_BEANS turns objects without
     * properties into empty maps instead of errors.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .addModule(new SimpleModule("ScriptArguments")
                    .addSerializer(LocalDate.class, new LocalDateSerializer(DateTimeFormatter.ISO_LOCAL_DATE))
                    .addSerializer(LocalDateTime.class, new LocalDateTimeEpochMillisSerializer()))
            .enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .build();

    @Inject
    public ScriptJsonArgumentMapper() {
        // The injector requires an annotated constructor.
    }

    @Override
    public Result<Map<String, Object>, ScriptError> mapArguments(Map<String, Object> inputs) {
        try {
            // convertValue serializes the inputs and reads them back, so nested objects arrive as
            // maps and collections as lists. Whole numbers come back as Integer or Long when they
            // fit, and fractions as Double.
            return Result.result(MAPPER.convertValue(inputs, MAP_TYPE));
        } catch (IllegalArgumentException e) {
            // The cause may quote input values, which can be sensitive, so only its type is logged.
            LOG.debug("Script inputs cannot be mapped: " + e.getClass().getSimpleName());
            // convertValue reports serialization problems as IllegalArgumentException; the message
            // returned here names no input.
            return Result.failure(ScriptError.scriptError("The script inputs cannot be passed to the script"));
        }
    }

    /**
     * LocalDateTime has no zone; it is read in the system zone.
     */
    private static final class LocalDateTimeEpochMillisSerializer extends StdSerializer<LocalDateTime> {

        /**
         * Passing the handled type lets StdSerializer report it as the type this serializer
         * handles.
         */
        private LocalDateTimeEpochMillisSerializer() {
            super(LocalDateTime.class);
        }

        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Writes epoch milliseconds, so the same LocalDateTime gives different numbers on
            // hosts with different default zones.
            gen.writeNumber(value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
    }
}
