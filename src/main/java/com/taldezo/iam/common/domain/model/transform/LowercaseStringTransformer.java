/*
 * A StringTransformer bound to LowercaseStringTransformerConfig that lowercases its input and
 * passes null through unchanged.
 */
package com.taldezo.iam.common.domain.model.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.transform.StringTransformer;
import com.taldezo.iam.common.application.configuration.transform.LowercaseStringTransformerConfig;

import jakarta.inject.Inject;

import java.util.Locale;

@LogicForConfig(LowercaseStringTransformerConfig.class)
public final class LowercaseStringTransformer implements StringTransformer {

    @Inject
    LowercaseStringTransformer() {
    }

    @Override
    public String apply(String value) {
        if (value == null) {
            return null;
        }
        // Locale.GERMAN keeps the result independent of the JVM default locale; for example
        // "ISTANBUL" becomes "istanbul", never the dotless Turkish form.
        return value.toLowerCase(Locale.GERMAN);
    }
}
