package com.taldezo.iam.common.application.configuration.transform;

import com.taldezo.iam.common.api.application.configuration.transform.StringTransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Defines the UppercaseStringTransformer, which transforms all characters of the input string to uppercase.
 */
@Plugin(
        displayName = "Uppercase String Transformer",
        description = "Converts the input string to uppercase."
)
@Builder
@NoArgsConstructor(force = true)
public class UppercaseStringTransformerConfig implements StringTransformerConfig {
}
