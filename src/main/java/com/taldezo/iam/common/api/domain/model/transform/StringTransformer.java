/*
 * Declares a string-to-string operation linked to StringTransformerConfig through LogicForConfig.
 * Being a UnaryOperator, it can be chained, and both its input and result may be null.
 */
package com.taldezo.iam.common.api.domain.model.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.transform.StringTransformerConfig;

import jakarta.annotation.Nullable;

import java.util.function.UnaryOperator;

@LogicForConfig(StringTransformerConfig.class)
public interface StringTransformer extends UnaryOperator<String> {

    @Override
    @Nullable String apply(@Nullable String input);

}
