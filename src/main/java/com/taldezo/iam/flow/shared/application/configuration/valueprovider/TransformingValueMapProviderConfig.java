/*
 * Configuration for a map provider that wraps other map providers, runs each of their values
 * through an ordered chain of string transformers, and publishes the results. The results may sit
 * under suffixed keys. The nested provider list supplies the input, the transformer list processes
 * it, and the key suffix and non-string flag shape the output map. Unlike the template config,
 * this class is not final.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.transform.StringTransformerConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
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

@Plugin(
        displayName = TransformingValueMapProviderConfig.TRANSFORMING_VALUE_MAP_PROVIDER_DISPLAY_NAME,
        description =
                "Applies string transformations (e.g. uppercase, lowercase, regex, encoder) to all the values"
                        + " provided by the configured list of value provider maps and provides the transformed"
                        + " values.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TransformingValueMapProviderConfig implements ValueMapProviderConfig {

    /**
     * A compile-time constant, so the plugin annotation above can use it and other code can refer
     * to the same display name with one spelling.
     */
    public static final String TRANSFORMING_VALUE_MAP_PROVIDER_DISPLAY_NAME = "Transforming Value Map Provider";

    /**
     * Mandatory, but unlike the transformations list it declares no minimum count.
     */
    @Singular
    @PluginListProperty(
            optional = false,
            description = "List of value map providers from which the values will be derived to apply the" + " transformations on.")
    List<ValueMapProviderConfig> valueProviders;

    /**
     * At least one transformation is required, and they run in list order. For example, with
     * [uppercase, regex], the value "abc" is uppercased first and the regex then sees "ABC".
     */
    @Singular
    @PluginListProperty(
            optional = false,
            minElements = 1,
            description = "List of transformations to apply in order on all the provided values.")
    List<StringTransformerConfig> transformations;

    /**
     * The empty default leaves each transformed value under its original key. A suffix of
     * "_transformed" turns key "user-id" into "user-id_transformed", which keeps the original key
     * name free.
     */
    @StringProperty(
            description =
                    "Suffix to be appended to the keys of transformed values. If no value is configured, no suffix is"
                            + " used and the transformed values are made available under the same keys.",
            exampleValues = {"_transformed", "New"},
            optional = true,
            defaultValue = "")
    String keySuffix;

    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            displayName = "Transform Non-String Values",
            description =
                    "<p>Automatically convert non-string value providers (such as dates) to strings before applying"
                            + " the transformations.</p><p>If this option is disabled, non-string values are provided"
                            + " unchanged.</p>")
    boolean transformNonStringValues = false;
}
