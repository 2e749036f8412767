/*
 * Configuration for the nonexistent-user restriction: one boolean chooses between stealth mode and
 * immediate rejection with feedback. Both display-name constants are read inside annotation
 * values. That is why they are `static final` fields with literal initializers, since annotation
 * attributes accept only compile-time constants. The feedback property's name is also joined into
 * the plugin description at compile time, so the label and the description text stay the same.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Restriction for users that don't exist.
 * <p>
 * If {@link #isEnableFeedback() enableFeedback} is set, such users are immediately rejected. Otherwise (default),
 * the flow continues in <i>stealth mode</i>, simulating the next step.
 */
@Plugin(displayName = NonexistentUserRestrictionConfig.NONEXISTENT_USER_RESTRICTION_DISPLAY_NAME,
        description = "Ensures that for users that don't exist, public self-service continues in Stealth Mode " +
                "(simulating the next step), or that they are immediately rejected (if the \""  +
                NonexistentUserRestrictionConfig.ENABLE_FEEDBACK_DISPLAY_NAME + "\" property is enabled).")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NonexistentUserRestrictionConfig implements InternalPublicSelfServiceRestrictionConfig
{
    static final String NONEXISTENT_USER_RESTRICTION_DISPLAY_NAME = "Nonexistent User Restriction";

    /**
     * Lombok generates `isEnableFeedback()` for this primitive boolean. With the no-arguments
     * constructor, or a builder that never sets the field, it stays `false`, which matches the
     * declared `defaultValue = "false"`. Leaving it `false` keeps the stealth-mode behaviour
     * described in the property text.
     */
    @Getter
    @BooleanProperty(displayName = ENABLE_FEEDBACK_DISPLAY_NAME, description =
            "<p>If enabled, the User Identification Step always returns a specific error code in case this restriction is violated.</p>" +
            "<p>If no restrictions are configured to provide feedback, a flow can also be started for users violating one or more restrictions " +
            "and the flow will advance to the user identity verification step in stealth mode. In this mode, the initial behavior of the " +
            "step is the same as for unrestricted users (e.g. an mTAN OTP is required), but all responses are rejected as if they were " +
            "incorrect. This behavior prevents restricted users from ever proceeding further in the flow and thus offers protection against " +
            "user enumeration. Please refer to the documentation for more details.</p>" +
            "<p>Irrespective of this settings, once the identity verification step is passed, restriction are always checked before " +
            "and after each method call and violations are always reported.</p>" +
            "<p><b>Security notice:</b> Enabling this feature might allow a client to determine whether certain users exist in the system.</p>",
            defaultValue = "false", optional = true)
    private boolean enableFeedback;

    /**
     * This constant is declared after the field and annotations that use it, which Java allows for
     * static constants. Changing its text changes the property label and the wording of the plugin
     * description together.
     */
    static final String ENABLE_FEEDBACK_DISPLAY_NAME = "Enable Feedback";
}
