/*
 * Carries the settings for a string value provider that reads one header of the current HTTP
 * request: the header name and a pattern the header value must match. Lombok supplies the getters,
 * builder and constructors. The plugin annotations give the descriptions, which settings are
 * optional, and the default pattern.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * Provides the value of a given HTTP header from the current HTTP request.
 *
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        displayName = "HTTP Request Header Value Provider",
        description = "Provides the value of an HTTP header from the current HTTP request.\n"
        + "<p>Only the current request is considered. In case the same header was set in a previous request,\n"
        + "but not the current one, the value provider will provide no value.</p>")
public final class HttpRequestHeaderStringValueProviderConfig implements StringValueProviderConfig {

    /**
     * This setting is required, and no default is declared, so a builder call that omits it leaves
     * the field null.
     */
    @StringProperty(
            description = "The name of the HTTP header of which the value will be extracted from the current request.",
            optional = false)
    private String headerName;

    /**
     * The default class admits letters, digits, space, dot, underscore and hyphen, so a value such
     * as "a;b" contains a character outside it. An instance built in code without setting the
     * field holds null, because the annotation default is not applied by Lombok.
     */
    @RegexProperty(description = "In case a header is present, its value has to match the configured Regex pattern.\n"
            + "Otherwise, no value will be returned.",
            defaultValue = "[a-zA-Z0-9 ._-]+", optional = true)
    private Pattern allowedHeaderValuePattern;

}
