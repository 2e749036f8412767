package com.taldezo.iam.core.domain.model.http;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP parameter consisting of a name and a single String value.
 *
 * HttpRequestParameters will never contain null or blank values for the variable name!
 * HttpRequestParameters may contain an empty String as the variable value!
 *
 * @param name cannot be null or blank. Is not required to be unique.
 * @param value cannot be null. May be empty or blank. Will not be trimmed.
 */
@Value
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpRequestParameter {
    /**
     * Reminder: AL parameter names are case-sensitive!
     */
    String name;
    String value;

    public static HttpRequestParameter httpRequestParameter(final String name, final String value) {
        // Blank covers null, empty and whitespace-only names, and all three are rejected.
        if (StringUtils.isBlank(name)) {
            throw new FailureException("Blank parameter name not allowed");
        }
        // Only null is rejected. Empty and whitespace-only values are kept exactly as given,
        // without trimming.
        if (value == null) {
            throw new FailureException("null parameter value not allowed");
        }
        return new HttpRequestParameter(name, value);
    }

    public String urlEncoded() {
        // Name and value are encoded separately and joined by a literal '='. The '=' appears even
        // when the value is empty.
        return UrlUtils.urlEncodeUrlParameter(getName()) + "=" + UrlUtils.urlEncodeUrlParameter(getValue());
    }
}
