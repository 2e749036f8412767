/*
 * Registers a plugin whose only job is to hand out a lowercase transformer for a string
 * transformation chain. It has no settable properties, so the builder and the no-arg constructor
 * produce equivalent instances.
 */
package com.taldezo.iam.common.application.configuration.location.transform;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.domain.model.location.transform.LowercaseStringTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        typeShortName = "LowercaseStringTransformation",
        displayName = "Lowercase String Transformation",
        description = "Transforms an input string to its lowercase representation.")
@Builder
@NoArgsConstructor
public class LowercaseStringTransformerConfig implements StringTransformerConfig {

    @Override
    public StringTransformer getLogic() {
        // Builds a new transformer on every call.
        return new LowercaseStringTransformer();
    }
}
