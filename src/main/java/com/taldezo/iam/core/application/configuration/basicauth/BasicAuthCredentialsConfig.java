/*
 * Plugin configuration holding the username and password for an HTTP Basic Authentication header;
 * the Plugin and StringProperty annotations describe both fields to the plugin framework, and
 * Lombok supplies a builder plus empty and all-argument constructors.
 */
package com.taldezo.iam.core.application.configuration.basicauth;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Basic Auth Credentials",
        description = "Configures a HTTP Basic Authentication header containing username and password."
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BasicAuthCredentialsConfig {
    @StringProperty(description = "The username for HTTP Basic Authentication.", optional = false)
    private String userName;

    @StringProperty(description = "The password for HTTP Basic Authentication.", optional = false, isSensitive = true)
    private String password;

    /**
     * Returns the userName field as given; no default applies when it is unset.
     */
    public String getUsername() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
