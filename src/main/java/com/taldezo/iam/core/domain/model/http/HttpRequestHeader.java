package com.taldezo.iam.core.domain.model.http;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP header consisting of a name and one or multiple String values.
 *
 * Header names are case-insensitive across the entire application.
 *
 * When creating the HttpRequestHeader it is ensured that the value is not null!
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpRequestHeader {
    String name;
    List<String> values;

    public static HttpRequestHeader httpRequestHeader(final String name, final String value) {
        // Unlike HttpResponseHeader, the name is stored without any check.
        return new HttpRequestHeader(name, List.of(blankToEmpty(value)));
    }

    public static HttpRequestHeader httpRequestHeader(final String name, final List<String> values) {
        // A null list throws here. toList() returns an unmodifiable list, and no value in it is
        // ever null.
        final List<String> nonBlankValues = values.stream().map(HttpRequestHeader::blankToEmpty).toList();
        return new HttpRequestHeader(name, nonBlankValues);
    }

    /**
     * Null, empty and whitespace-only values all become "". For example, "  " becomes "".
     */
    private static String blankToEmpty(final String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        } else {
            return value;
        }
    }
}
