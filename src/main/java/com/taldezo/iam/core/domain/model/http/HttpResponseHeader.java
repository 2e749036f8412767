package com.taldezo.iam.core.domain.model.http;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP header consisting of a name and one or multiple String values.
 *
 * Header names are case-insensitive across the entire application.
 *
 * When creating the HttpResponseHeader it is ensured that the value is not null!
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpResponseHeader {
    String name;
    List<String> values;

    /**
     * The name is checked first, so an invalid name fails before the value is looked at.
     */
    public static HttpResponseHeader httpResponseHeader(final String name, final String value) {
        checkName(name);
        return new HttpResponseHeader(name, List.of(blankToEmpty(value)));
    }

    public static HttpResponseHeader httpResponseHeader(final String name, final List<String> values) {
        checkName(name);
        // A null list throws here. Blank entries become "", so no value is ever null.
        final List<String> nonBlankValues = values.stream().map(HttpResponseHeader::blankToEmpty).collect(Collectors.toList());
        return new HttpResponseHeader(name, nonBlankValues);
    }

    /**
     * Blank covers null, empty and whitespace-only names.
     */
    private static void checkName(final String name) {
        if (StringUtils.isBlank(name)) {
            throw new FailureException("Parameter name null or blank not allowed");
        }
    }

    /**
     * Null, empty and whitespace-only values all become "".
     */
    private static String blankToEmpty(final String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        } else {
            return value;
        }
    }

}
