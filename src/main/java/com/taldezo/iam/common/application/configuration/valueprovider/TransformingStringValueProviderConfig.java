package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.transform.StringTransformerConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * A {@link StringValueProviderConfig configuration} which evaluates a value from a value provider and applies a list of
 * transformers onto this value. The final value is the result after all transformers have been applied in order.
 *
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(description = "Applies transformations (e.g. uppercase, lowercase, regex) to the output of the configured string value"
        + " provider.",
        displayName = TransformingStringValueProviderConfig.TRANSFORMING_STRING_VALUE_PROVIDER_DISPLAY_NAME)
public class TransformingStringValueProviderConfig implements StringValueProviderConfig, UsernameToPropagateProviderConfig {
    /**
     * A compile-time constant, because annotation attributes accept only constant expressions.
     * Being public, it can also be referenced elsewhere.
     */
    public static final String TRANSFORMING_STRING_VALUE_PROVIDER_DISPLAY_NAME = "Transforming String Value Provider";

    /**
     * Required. Its output is the input to the first transformation.
     */
    @Getter
    @PluginProperty(description = "String value provider whose output to transform.", optional = false)
    private StringValueProviderConfig valueProvider;

    @Singular
    @PluginListProperty(description = "List of transformations to apply in order on the provided string.",
            minElements = 1, optional = false)
    private List<StringTransformerConfig> transformations;
}
