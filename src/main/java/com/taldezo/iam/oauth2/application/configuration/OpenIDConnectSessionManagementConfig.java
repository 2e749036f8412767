/*
 * Holds two settings for OpenID Connect Session Management: the SameSite attribute of the session
 * state cookie and a debug switch. Both are exposed through Lombok getters, and SameSitePolicy
 * supplies the choices together with their display texts.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

/**
 * OpenID Connect Session Management 1.0: the cookie with which the OP iframe checks the login
 * status of the user.
 */
@Plugin(
        displayName = "OpenID Connect Session Management 1.0",
        description = "Enables OpenID Connect Session Management 1.0, with which a relying party monitors the login status of the user."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public final class OpenIDConnectSessionManagementConfig {

    /**
     * Defaults to NONE when not set. A Lax cookie is not sent to an iframe embedded from another
     * site, so LAX can stop the check from seeing the cookie in that case.
     */
    @EnumProperty(
            description = "The 'SameSite' attribute of the session state cookie that the OP iframe reads. "
                    + "As the iframe is embedded by the relying party, 'None' is usually needed.",
            displayName = "Cookie SameSite Policy",
            defaultValue = "NONE",
            optional = true)
    private SameSitePolicy sameSitePolicy;

    /**
     * Off by default; when on, origin check failures are logged in detail and the UI shows debug
     * output.
     */
    @BooleanProperty(
            description = "If enabled, failed origin checks of the OP iframe are logged with details, and the UI shows debug output.",
            displayName = "Debug",
            defaultValue = "false",
            optional = true)
    private boolean debug;

    /**
     * The choices for the SameSite attribute of the session state cookie.
     */
    @Getter
    @RequiredArgsConstructor
    public enum SameSitePolicy implements EnumPropertyTranslator {
        /**
         * Each constant carries the text shown for it, exposed as getDisplayValue through Lombok.
         * UNDEFINED means leaving the attribute out, not a SameSite value of its own.
         */
        LAX("Lax"),
        NONE("None"),
        UNDEFINED("No SameSite Attribute");

        /**
         * Set once per constant by the Lombok required-args constructor.
         */
        private final String displayValue;
    }
}
