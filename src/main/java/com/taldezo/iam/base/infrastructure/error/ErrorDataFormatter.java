/*
 * Turns one JSON:API error entry into a single readable sentence that starts with "error" and adds
 * the status and code, a "detail" taken from meta with its parameters, and where the error sits
 * (source). Each helper returns an empty string when its part is missing, so formatErrorData can
 * join the parts without checks.
 */
package com.taldezo.iam.base.infrastructure.error;

import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.error.ErrorData;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * ErrorData is part of the JSON:API specification.
 */
public final class ErrorDataFormatter {

    private ErrorDataFormatter() {
        // Prevent instantiation
    }

    /**
     * Example: status 400, code X, meta detail "bad", source pointer "/data/name" gives: error
     * with status 400 and code X due to bad on field "/data/name".
     */
    public static String formatErrorData(ErrorData data) {
        return new StringBuilder("error").append(formatStatusAndCode(data.getStatus(), data.getCode()))
                .append(formatMetaDetail(data.getMeta())).append(formatSource(data.getSource())).toString();
    }

    private static String formatStatusAndCode(Integer status, String code) {
        if (status == null && code == null) {
            return "";
        }
        if (status != null && code != null) {
            return " with status " + status + " and code " + code;
        }
        if (status != null) {
            return " with status " + status;
        }
        return " with code " + code;
    }

    /**
     * Parameters are shown only together with a "detail" key. A "detail" key whose value is null
     * still prints " due to null".
     */
    private static Object formatMetaDetail(Metadata meta) {
        if (meta != null && meta.getValues() != null && meta.getValues().containsKey("detail")) {
            return " due to " + meta.getValues().get("detail") + formatParameters(meta);
        }
        return "";
    }

    /**
     * The caller has already checked that meta and its values are non-null. Example: {a=1, b=2}
     * gives " (a=1, b=2)", in the map's own iteration order.
     */
    private static String formatParameters(Metadata meta) {
        if (!meta.getValues().containsKey("parameters")) {
            return "";
        }
        @SuppressWarnings("unchecked") // the "parameters" value is always a Map<String, Object>
        Map<String, Object> parameters = (Map<String, Object>) meta.getValues().get("parameters");
        if ((parameters == null) || parameters.isEmpty()) {
            return "";
        }
        return " (" + parameters.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", ")) + ")";
    }

    /**
     * A pointer wins over a parameter. If a source has neither, nothing is added.
     */
    private static String formatSource(ErrorData.Source source) {
        if (source == null) {
            return "";
        }
        if (source.getPointer() != null) {
            return " on field \"" + source.getPointer() + "\"";
        }
        if (source.getParameter() != null) {
            return " on parameter \"" + source.getParameter() + "\"";
        }
        return "";
    }
}
