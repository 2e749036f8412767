/*
 * Supplies one fixed HTTP request header, whose name and value come straight from configuration,
 * through the StaticRestRequestHeaderConfig interface.
 */
package com.taldezo.iam.common.application.configuration.restclient;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A static REST header with a plain string value.
 */
@Plugin(displayName = "Plain Static REST Request Header",
        description = "HTTP REST Request header with a static string value.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlainStaticRestRequestHeaderConfig implements StaticRestRequestHeaderConfig {

    /**
     * Allows only letters, digits, underscore and hyphen, one or more of them, so "App-ID" passes
     * and "App ID" fails.
     */
    @StringProperty(optional = false, description = "The header name of the HTTP REST Request header.",
            validationRegex = "[a-zA-Z0-9_-]+", exampleValues = {"App-ID", "App-Key"})
    private String headerName;

    /**
     * Allows only printable ASCII from space through tilde, so "Key-123" passes while control
     * characters and non-ASCII letters fail.
     */
    @StringProperty(optional = false, description = "The header value of the HTTP REST Request header.",
            validationRegex = "[\\x20-\\x7E]+", exampleValues = {"App-1", "Key-123"})
    private String headerValue;

    @Override
    public String getHeaderName() {
        return headerName;
    }

    @Override
    public String getHeaderValue() {
        return headerValue;
    }

}
