/*
 * Turns a ReportingData and the request environment into one JSON object per event and writes it
 * as a single info line to the reporting logger. Keys go into a LinkedHashMap in a fixed order,
 * null values are removed, and Jackson serialises the rest, so an entry lists only what is known.
 */
package com.taldezo.iam.reporting.domain.model;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactorDetail;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Writes each reported event as one JSON object to the reporting log, with the fields that are
 * set.
 */
public final class ReportingLogger {

    private static final ELogger LOG = ELoggerFactory.getLogger(ReportingLogger.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    public static void log(ReportingData data, RequestEnvironmentReportingData environment) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("action", data.getAction());
        entry.put("status", data.getStatus());
        // Nested values are reduced to their identifier strings, so the JSON holds
        // "authnFactor":"otp" rather than a nested object.
        entry.put("authnFactor", Optional.ofNullable(data.getAuthnFactor()).map(AuthnFactor::getIdentifier).orElse(null));
        entry.put("authnFactorDetail", Optional.ofNullable(data.getAuthnFactorDetail()).map(AuthnFactorDetail::getIdentifier).orElse(null));
        entry.put("channel", environment.getChannel());
        entry.put("engine", environment.getEngine());
        entry.put("userAgent", environment.getUserAgent());
        entry.put("authenteeType", environment.getAuthenteeType());
        entry.put("authenteeId", environment.getAuthenteeId());
        entry.put("authenteeProvidedId", environment.getAuthenteeProvidedId());
        entry.put("representerId", environment.getRepresenterId());
        // Removing through values() drops whole entries. A factor-use event without a status
        // therefore writes {"action":"AUTHN_FACTOR_USE","authnFactor":"otp"}, with no status key.
        entry.values().removeIf(Objects::isNull);
        try {
            LOG.info(JSON.writeValueAsString(entry));
        } catch (JsonProcessingException e) {
            // A serialisation failure is rethrown unchecked, so the reporting call fails rather
            // than silently losing the entry.
            throw new IllegalStateException("Could not write reporting data", e);
        }
    }

    private ReportingLogger() {
        throw new AssertionError();
    }
}
