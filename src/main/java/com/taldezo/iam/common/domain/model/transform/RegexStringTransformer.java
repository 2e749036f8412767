/*
 * A StringTransformer that rewrites a value only when the whole value matches the injected
 * pattern, using the injected replacement; any other value is returned unchanged.
 */
package com.taldezo.iam.common.domain.model.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.transform.StringTransformer;
import com.taldezo.iam.common.application.configuration.transform.RegexStringTransformerConfig;

import jakarta.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

@LogicForConfig(RegexStringTransformerConfig.class)
public final class RegexStringTransformer implements StringTransformer {

    private final Pattern pattern;
    private final String replacement;

    @Inject
    RegexStringTransformer(@NonNull Pattern pattern, @NonNull String replacement) {
        this.pattern = pattern;
        this.replacement = replacement;
    }

    @Override
    public String apply(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(value);
        return matcher.matches() ? matcher.replaceFirst(replacement) : value;
    }
}
