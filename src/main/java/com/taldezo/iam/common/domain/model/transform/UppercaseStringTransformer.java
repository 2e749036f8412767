/*
 * A StringTransformer bound to UppercaseStringTransformerConfig that uppercases its input and
 * passes null through unchanged.
 */
package com.taldezo.iam.common.domain.model.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.transform.StringTransformer;
import com.taldezo.iam.common.application.configuration.transform.UppercaseStringTransformerConfig;

import jakarta.inject.Inject;

import java.util.Locale;

@LogicForConfig(UppercaseStringTransformerConfig.class)
public final class UppercaseStringTransformer implements StringTransformer {

    @Inject
    UppercaseStringTransformer() {
    }

    @Override
    public String apply(String value) {
        if (value == null) {
            return null;
        }
        // Locale.GERMAN keeps the result independent of the JVM default locale; note "ß" becomes
        // "SS", so the output can be longer than the input.
        return value.toUpperCase(Locale.GERMAN);
    }
}
