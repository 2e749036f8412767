/*
 * Holds when the string from the injected value provider fully matches the configured regex
 * pattern. A null value is decided instead by the configuration's isFulfilledIfValueIsNull flag.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.StringRegexConditionConfig;

import jakarta.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Condition based on a regex.
 */
@LogicForConfig(StringRegexConditionConfig.class)
public final class StringRegexCondition implements FlowCondition {

    private final StringRegexConditionConfig config;
    private final ValueProvider<String> valueProvider;

    @Inject
    public StringRegexCondition(StringRegexConditionConfig config, ValueProvider<String> valueProvider) {
        this.config = config;
        this.valueProvider = valueProvider;
    }

    @Override
    public boolean isFulfilled() {
        String providedValue = valueProvider.getValue();
        if (providedValue == null) {
            // Null is handled before matching because Pattern.matcher throws NullPointerException
            // for null input, so the configured flag is the only route for a missing value.
            return config.isFulfilledIfValueIsNull();
        }
        Pattern pattern = config.getRegexPattern();
        Matcher matcher = pattern.matcher(providedValue);
        // matches() needs the whole value to match: the pattern "\d+" accepts "123" but rejects
        // "a123", because a partial hit is not enough.
        return matcher.matches();
    }

    @Override
    public String displayName() {
        return "Provided string value matches pattern " + LogUtil.quote(config.getRegexPattern());
    }
}
