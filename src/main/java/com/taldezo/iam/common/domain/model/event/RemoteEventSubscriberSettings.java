/*
 * Holds the immutable settings for a remote event subscriber: HTTP method, URL template, optional
 * body template, content type and value encoding. Each ValueEncoding constant pairs a display
 * label with a ValueMapEncoder, so choosing the encoding also chooses how values are escaped.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.domain.model.encoder.JsonValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapStringEncoder;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import java.util.Optional;
import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.text.StringEscapeUtils;

public record RemoteEventSubscriberSettings(
        HttpMethod httpMethod, String urlTemplate, Optional<String> bodyTemplate, String contentType, ValueEncoding valueEncoding) {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    @Getter
    @RequiredArgsConstructor
    public enum ValueEncoding implements EnumPropertyTranslator {
        /**
         * Function.identity passes values through unchanged.
         */
        NONE("No encoding (see security warning)", new ValueMapStringEncoder(Function.identity())),
        /**
         * This is the only constant that uses a dedicated encoder class instead of a string
         * function.
         */
        JSON("JSON escaping", new JsonValueMapEncoder()),
        XML10("XML 1.0 escaping", new ValueMapStringEncoder(StringEscapeUtils::escapeXml10)),
        XML11("XML 1.1 escaping", new ValueMapStringEncoder(StringEscapeUtils::escapeXml11)),
        /**
         * This ValueEncoding constant shares the name POST with HttpMethod.POST, but the two
         * belong to separate enums.
         */
        POST("Form POST encoding", new ValueMapStringEncoder(UrlUtils::urlEncodeFormPost));

        private final String displayValue;

        private final ValueMapEncoder encoder;
    }
}
