/*
 * Configures propagation of the target URI as an HTTP header and holds only the header name;
 * Lombok supplies the getter, the builder and the constructors.
 */
package com.taldezo.iam.login.application.configuration.location.propagate;

import com.taldezo.iam.login.api.application.configuration.location.propagate.URIPropagationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A simple configuration that propagates the target URI as a HTTP header.
 */

@Plugin(description = "Propagates a target URI as a HTTP header.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HeaderURIPropagationConfig implements URIPropagationConfig {

    /**
     * Mandatory; with "X-Location", for example, the target URI is sent in a header of that name.
     */
    @StringProperty(
            description = "The name of the HTTP header.",
            optional = false,
            exampleValues = {"X-Forward-URL", "X-Location"}
    )
    private String headerName;
}
