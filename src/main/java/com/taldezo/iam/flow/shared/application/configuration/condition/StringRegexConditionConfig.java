/*
 * Configures a condition that applies a regular expression to a string supplied by a pluggable
 * value provider, with a switch for the case where the provider yields null. The class is final,
 * and Lombok generates getters for all three fields, a builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(description = "This condition is fulfilled if the regex pattern matches the value provided by the string value"
        + " provider.")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class StringRegexConditionConfig implements FlowConditionConfig {

    /**
     * Required, because the provider is the only source of the string the pattern is applied to.
     */
    @PluginProperty(
            description = "String value provider whose provided value the regex pattern is applied to decide "
                    + "whether the condition is fulfilled.",
            optional = false)
    private StringValueProviderConfig valueProvider;

    @RegexProperty(
            description = "If the regex pattern matches the value provided by the value provider, the condition is"
                    + " fulfilled.",
            optional = false)
    private Pattern regexPattern;

    /**
     * Lombok keeps the getter name isFulfilledIfValueIsNull() because the field name already
     * starts with is; the Java default false equals the declared default, so builder-made
     * instances that leave it unset behave like configured ones.
     */
    @BooleanProperty(optional = true, defaultValue = "false",
            description = "If checked, the condition is fulfilled if the provided value is null. "
                    + "If unchecked, the condition is unfulfilled in that situation.")
    private boolean isFulfilledIfValueIsNull;
}
