/*
 * Immutable HTTP header whose name and value are normalized on construction.
 */
package com.taldezo.iam.core.domain.model.header;

import java.util.Objects;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class HttpHeader {

    String name;
    String value;

    /**
     * A name of " X-Id " becomes "X-Id"; a blank or null name throws NullPointerException; a null
     * value becomes empty.
     */
    public HttpHeader(final String name, final String value) {
        this.name = Objects.requireNonNull(StringUtils.trimToNull(name), "name of a header must be set");
        this.value = StringUtils.trimToEmpty(value);
    }
}
