/*
 * Exposes a Vasco Cronto handler as a token manager, and every call goes through that one required
 * handler. Token persistence uses the handler's own token data provider, and the software-vector
 * check uses the Vasco handler it holds.
 */
package com.taldezo.iam.admin.application.configuration.tokens.vasco;

import com.taldezo.iam.admin.application.configuration.tokens.TokenManager;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Token manager for Vasco Cronto account tokens.
 */
@Plugin(description = "Token manager for Vasco Cronto account (master activation) tokens.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VascoCrontoTokenManager implements TokenManager {

    @PluginProperty(optional = false, description = "Cronto handler for all Cronto functionality.")
    private VascoCrontoHandler crontoHandler;

    @Override
    public TokenDataProvider getTokenDataProvider() {
        // Delegates instead of storing a provider, so the result is whatever the handler returns
        // at call time; an unset handler makes this throw a NullPointerException.
        return this.crontoHandler.getTokenDataProvider();
    }

    /**
     * @return Whether importing software vectors is enabled.
     */
    public boolean isSoftwareVectorImportEnabled() {
        // Reads the setting two steps away, from the Cronto handler's Vasco handler, so both must
        // be set.
        return crontoHandler.getVascoHandler()
                            .isSoftwareVectorUsageEnabled();
    }

    public VascoCrontoHandler getCrontoHandler() {
        return crontoHandler;
    }
}
