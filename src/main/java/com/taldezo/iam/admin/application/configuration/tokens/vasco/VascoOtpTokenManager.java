/*
 * Holds the settings for Digipass OTP tokens: a token data provider that loads and saves tokens, a
 * handler for the native library, and a flag for whether imported tokens start enabled. The
 * getters return each field exactly as it was set.
 */
package com.taldezo.iam.admin.application.configuration.tokens.vasco;

import com.taldezo.iam.admin.application.configuration.tokens.TokenManager;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A token manager for Vasco Digipass OTP (response only) tokens.",
        displayName = VascoOtpTokenManager.VASCO_OTP_TOKEN_MANAGER_DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VascoOtpTokenManager implements TokenManager {

    public static final String VASCO_OTP_TOKEN_MANAGER_DISPLAY_NAME = "Vasco OTP Token Manager";

    @PluginProperty(optional = false, description = "The token data provider loads, saves and updates token on the persistence layer.",
            globalPluginReference = "globalTokenDataProvider")
    private TokenDataProvider tokenDataProvider;

    @PluginProperty(optional = false, description = "The Vasco handler provides access to the Vacman Controller native library.")
    private VascoHandler vascoHandler;

    /**
     * The true default exists only in the annotation; an instance built with the builder or the
     * all-arguments constructor without a value gets the Java field default false instead.
     */
    @BooleanProperty(optional = true, defaultValue = "true", description = "If set to true, imported tokens are enabled immediately. Otherwise, they remain disabled.")
    private boolean enableImportedTokens;

    @Override
    public TokenDataProvider getTokenDataProvider() {
        return tokenDataProvider;
    }

    public VascoHandler getVascoHandler() {
        return vascoHandler;
    }

    public boolean isEnableImportedTokens() {
        return enableImportedTokens;
    }
}
