/*
 * Registers a plugin with no properties that yields a veto transformer. Its description places it
 * last in a transformation chain, so the chain fails when no earlier step stopped it.
 */
package com.taldezo.iam.common.application.configuration.location.transform;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.domain.model.location.transform.VetoStringTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Lets the string transformation process fail. Can be used as last step in a string " +
                "transformation chain to ensure that transformation fails if no transformer stopped the " +
                "transformation."
)
@Builder
@NoArgsConstructor
public class StringTransformationFailedConfig implements StringTransformerConfig {

    @Override
    public StringTransformer getLogic() {
        // Builds a new instance on each call, since the config has no state to pass in.
        return new VetoStringTransformer();
    }
}
