/*
 * Configuration for a plugin that builds one string by filling a template with values gathered
 * from map providers, with each value optionally passed through encoders before it is inserted.
 * Lombok generates getters, a builder and both constructors, so an instance is either built
 * fluently or filled in through the no-argument constructor. The class holds settings only and
 * does no rendering itself.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

/**
 * Declared final, so this plugin type cannot be subclassed; the builder's singular methods,
 * valueMapProvider and valueEncoder, add one entry at a time.
 */
@Plugin(
        displayName = "Template-based String Provider",
        description = "String value provider to create a string from a template.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public final class TemplateStringValueProviderConfig implements StringValueProviderConfig {

    /**
     * When the builder is used, an unset list becomes an empty immutable list rather than null.
     * The no-argument constructor leaves it null, so readers must handle both cases.
     */
    @Singular
    @PluginListProperty(
            optional = true,
            description = "These plugins provide the map of all values that are available as variables in the template.")
    List<ValueMapProviderConfig> valueMapProviders;

    /**
     * Encoding applies to the inserted values only, never to the literal text of the template
     * itself.
     */
    @Singular
    @PluginListProperty(
            optional = true,
            description =
                    "<p>Encode the values before they are inserted into the template. The encoders are applied in the"
                            + " configured order.</p><p>For a more flexible setup, use the plugins Transforming Value"
                            + " Map Provider and Transforming String Value Provider together with encoders.</p>")
    List<StringEncoderConfig> valueEncoders;

    /**
     * Required. The examples put the same user-id placeholder in a key=value line and in a JSON
     * object; the JSON case is the one that needs a JSON encoder in the last encoder position.
     */
    @StringProperty(
            optional = false,
            isMultiLineText = true,
            description =
                    "<p>Template from which the provided string is created. Placeholders (<code>"
                            + "${value-selector}</code>) are replaced by the corresponding value selected from the"
                            + " \"Value Providers\". The templating mechanism also allows for date formatting, e.g. "
                            + "<code>${my-date,date,yyyy-MM-dd}</code>.</p><p><b>Security warning:</b> If you use this"
                            + " plugin to build a technical document (JSON, XML, etc.), make sure the value encoders"
                            + " contain a matching encoder in the last position to prevent it from breaking out of the"
                            + " defined structures.</p>",
            exampleValues = {"username=${user-id};", "{\"username\": \"${user-id}\"}"})
    String template;

}
