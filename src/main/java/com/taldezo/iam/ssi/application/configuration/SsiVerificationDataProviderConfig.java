/*
 * Empty configuration that registers the SSI verification data provider as a plugin, and it can be
 * used wherever a ValueMapProviderConfig is expected.
 */
package com.taldezo.iam.ssi.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(displayName = SsiVerificationDataProviderConfig.SSI_CONTEXT_DATA_PROVIDER_DISPLAY_NAME,
        description = "Provides attribute values obtained from a previous SSI verification or authentication step.")
public final class SsiVerificationDataProviderConfig implements ValueMapProviderConfig {

    /**
     * The Plugin annotation above reads this constant, so changing it changes the name the plugin
     * is shown under.
     */
    public static final String SSI_CONTEXT_DATA_PROVIDER_DISPLAY_NAME = "SSI Verification Data Provider";

}
