/*
 * Configuration for the too-many-unlocks restriction. Its only setting is whether a violation is
 * reported with feedback or handled in stealth mode. The class is `final`, so it cannot be
 * subclassed. Lombok provides a builder and both constructors. The display-name constant is used
 * by the `@Plugin` annotation.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Restriction for users that have exceeded the allowed number of unlocks. It is never violated if no maximum
 * number of unlocks is configured.
 */
@Plugin(
        displayName = TooManyUnlocksRestrictionConfig.TOO_MANY_UNLOCKS_RESTRICTION_DISPLAY_NAME,
        description = "Excludes users that have exceeded the allowed number of unlocks (configurable in the \"Public " +
                "Self-Service Flow Settings\"). If no maximum number of unlocks is configured, this restriction is never " +
                "violated."
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class TooManyUnlocksRestrictionConfig implements InternalPublicSelfServiceRestrictionConfig
{
    public static final String TOO_MANY_UNLOCKS_RESTRICTION_DISPLAY_NAME = "Too Many Unlocks Restriction";

    /**
     * Lombok generates `isEnableFeedback()`. A primitive `boolean` defaults to `false` when the
     * no-arguments constructor is used or the builder leaves it unset, which matches `defaultValue
     * = "false"`. That default means violations go to stealth mode unless this flag is enabled.
     * This property declares no `displayName`, while the matching flag on the nonexistent-user
     * restriction does.
     */
    @Getter
    @BooleanProperty(optional = true, defaultValue = "false", description =
            "<p>If enabled, the User Identification Step always returns a specific error code in case this restriction is violated.</p>" +
            "<p>If no restrictions are configured to provide feedback, a flow can also be started for users violating one or more restrictions " +
            "and the flow will advance to the user identity verification step in stealth mode. In this mode, the initial behavior of the " +
            "step is the same as for unrestricted users (e.g. an mTAN OTP is required), but all responses are rejected as if they were " +
            "incorrect. This behavior prevents restricted users from ever proceeding further in the flow and thus offers protection against " +
            "user enumeration. Please refer to the documentation for more details.</p>" +
            "<p>Irrespective of this settings, once the identity verification step is passed, restriction are always checked before " +
            "and after each method call and violations are always reported.</p>" +
            "<p><b>Security notice:</b> Enabling this feature might allow a client to determine whether certain users exist in the system.</p>")
    private boolean enableFeedback;
}
