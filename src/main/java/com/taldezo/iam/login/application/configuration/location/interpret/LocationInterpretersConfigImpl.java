/*
 * Holds the settings for interpreting a location URI: a case-insensitive pattern the URI has to
 * match, and a map from result key to interpreter configuration whose derived values together form
 * the key/value map returned to the client. Lombok generates the getters, the builder and both
 * constructors, while the plugin annotations describe each property to the configuration
 * framework.
 */
package com.taldezo.iam.login.application.configuration.location.interpret;

import com.taldezo.iam.login.api.application.configuration.location.interpret.LocationInterpretersConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * The description names the REST endpoint whose incoming URI is checked against uriPattern before
 * the interpreters below are applied.
 */
@Plugin(displayName = "Location Interpretations Configuration",
        description = "<p>Analyzes an URI sent to the <tt>/&lt;loginapp-uri&gt;/rest/public/authentication/location/interpret</tt> endpoint"
                + "\nand if it matches the specified pattern, returns a set of values to the client.</p>"
                + "\n<p>This could be the display language or other information extracted from the URI, that can be used by the"
                + "\nclient before showing its UI.</p>")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LocationInterpretersConfigImpl implements LocationInterpretersConfig {
    @RegexProperty(
            displayName = "URI Pattern",
            description = "The URI pattern (regular expression pattern) the provided URI must match in order to use"
                    + " the interpreters configured below. The matching is case-insensitive.",
            optional = true,
            defaultValue = ".*",
            exampleValues = {".*", "https://host:8080/app/.*"},
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
    private Pattern uriPattern;

    /**
     * At least one entry is required; each map key becomes a key in the returned JSON map, and its
     * interpreter config supplies the logic that derives the value.
     */
    @PluginMapProperty(
            description = "<p>The endpoint returns a JSON map of key/values that have been extracted or derived from the given URI.</p>"
                    + "<p>This map specifies the keys returned and a corresponding plugin defining the logic to derive the value."
                    + " For example, the key 'lang' could be mapped to a plugin that extracts a user language from the URI.</p>"
                    + "<p>The resulting map of all key/value pairs is returned to the REST client.</p>",
            minElements = 1,
            optional = false)
    private Map<String, LocationInterpreterConfig> locationInterpreterConfigs;
}
