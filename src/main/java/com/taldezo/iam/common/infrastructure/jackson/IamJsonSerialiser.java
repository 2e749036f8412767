/*
 * Holds one shared, preconfigured ObjectMapper and converts between Map payloads and JSON strings.
 * Jackson's processing errors are wrapped in FailureException, which needs no throws clause here.
 */
package com.taldezo.iam.common.infrastructure.jackson;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Map;

/**
 * Writes event payloads as JSON objects and reads them back. Temporal values are written as
 * ISO-8601 strings.
 */
public final class IamJsonSerialiser {

    /**
     * Configured once at class load and only read afterwards, so the mapper can serve concurrent
     * callers. JavaTimeModule adds support for java.time types.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * The anonymous subclass keeps the full generic type, so readValue yields a Map<String,
     * Object> rather than a raw map.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private IamJsonSerialiser() {
    }

    public static String toJson(Map<String, Object> value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new FailureException("Could not serialise to JSON: " + e.getMessage(), e);
        }
    }

    /**
     * A top-level array or string cannot bind to the map and ends in a FailureException.
     */
    public static Map<String, Object> fromJson(String json) {
        try {
            return MAPPER.readValue(json, MAP_TYPE);
        } catch (JsonProcessingException e) {
            throw new FailureException("Could not deserialise JSON: " + e.getMessage(), e);
        }
    }
}
