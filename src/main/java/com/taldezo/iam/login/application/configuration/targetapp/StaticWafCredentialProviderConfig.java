/*
 * Configures a single fixed gateway role name together with the optional idle timeout and lifetime
 * inherited from WafCredentialProviderTimeouts. getConfiguration turns these values into the
 * domain configuration used by StaticWafCredentialProvider.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.login.domain.model.targetapp.StaticWafCredentialProvider;
import com.taldezo.iam.login.domain.model.targetapp.WafCredentialProviderTimeouts;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Provides a static Airlock Gateway role.",
        displayName = "Static Gateway Role")
@NoArgsConstructor(force = true)
public final class StaticWafCredentialProviderConfig
        extends WafCredentialProviderTimeouts implements WafCredentialProviderConfig {

    /**
     * The role name is required, at most 50 characters long, and limited to letters, digits,
     * underscore, dot and hyphen.
     */
    @StringProperty(description = "A role with this name will be added to the Airlock Gateway session.",
            displayName = "Gateway Role",
            optional = false, maxLength = 50, validationRegex = "[a-zA-Z0-9_.\\-]+")
    private String airlockGatewayRole;

    /**
     * This builder sits on a private constructor so that the timeouts are passed through the
     * superclass constructor rather than being set as fields of this class.
     */
    @Builder
    private StaticWafCredentialProviderConfig(Integer idleTimeout, Integer lifetime, String airlockGatewayRole) {
        super(idleTimeout, lifetime);
        this.airlockGatewayRole = airlockGatewayRole;
    }

    /**
     * The role name is a required builder argument. The inherited timeouts are passed through
     * unchanged and may be null.
     */
    public StaticWafCredentialProvider.StaticWafCredentialProviderConfiguration getConfiguration() {
        return StaticWafCredentialProvider.StaticWafCredentialProviderConfiguration.builder(airlockGatewayRole)
                .idleTimeout(getIdleTimeout())
                .lifetime(getLifetime())
                .build();
    }

    public String getAirlockGatewayRole() {
        return airlockGatewayRole;
    }
}
