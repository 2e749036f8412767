/*
 * Configures the "Mobile Only" variant of the Airlock 2FA authentication step. It inherits every
 * shared Airlock 2FA step setting from its superclass and adds two optional string properties: a
 * redirect URI and an override for the mobile authentication URI scheme. The plugin annotations
 * expose these fields as editable properties, sort them into named groups, and declare which
 * actions the step can produce. The private builder constructor passes the shared settings up to
 * the superclass and keeps the redirect URI. The getters hand the redirect URI out as a domain
 * value wrapped in an Optional, and the scheme override as a nullable raw string.
 */
package com.taldezo.iam.authentication.application.configuration.airlock2fa;

import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStep;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAMobileOnlyAuthenticationStep;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Airlock 2FA authentication step for <strong>Mobile Only</strong> authentication.</p><p>This step allows an app on an enrolled mobile
 * device to authenticate with Airlock 2FA by using the Loginapp REST API. The authentication is either performed by switching from the main
 * app to a dedicated authentication app (Airlock 2FA, Futurae or compatible) or directly within an app that has an integrated SDK.</p><p>
 * There is no UI for this step.</p><p>The identifier of the authentication method for this step is 'AIRLOCK_2FA' and is also the identifier
 * for failed authentication attempts.</p>
 */
@Plugin(
        displayName = Airlock2FAMobileOnlyAuthenticationStepConfig.AIRLOCK_2FA_MOBILE_ONLY_AUTHENTICATION_STEP_DISPLAY_NAME,
        description =
                "Airlock 2FA authentication step for \"Mobile Only\" authentication."
                        + "<p>This step allows an app on an enrolled mobile device to authenticate with Airlock 2FA by using the Loginapp REST API. "
                        + "The authentication is either performed by switching from the main app to a dedicated authentication app (Airlock 2FA, Futurae or compatible) "
                        + "or directly within an app that has an integrated SDK.</p>"
                        + "<p>There is no UI for this step.</p>"
                        + "<p>The identifier of the authentication method for this step is 'AIRLOCK_2FA' "
                        + "and is also the identifier for failed authentication attempts.</p>")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions({
    // Both action types are declared, so the step may produce the general Airlock 2FA step actions
    // as well as its own mobile-only actions.
    Airlock2FAMobileOnlyAuthenticationStep.Airlock2FAMobileOnlyAuthenticationStepAction.class,
    Airlock2FAAuthenticationStep.Airlock2FAAuthenticationStepAction.class
})
@NoArgsConstructor
public final class Airlock2FAMobileOnlyAuthenticationStepConfig extends Airlock2FAAuthenticationStepConfig {

    // This is a compile-time constant because the @Plugin annotation on the class reads it as its
    // displayName, and annotation attributes only accept constants.
    static final String AIRLOCK_2FA_MOBILE_ONLY_AUTHENTICATION_STEP_DISPLAY_NAME =
            "Airlock 2FA Mobile Only Authentication Step";

    // The property is optional, so this field stays null when no URI is configured; getRedirectUri
    // turns that null into an empty Optional instead of a value object.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(
            displayName = "Redirect URI",
            description =
                    "The URI used on iOS to switch from the authentication app (Airlock 2FA or compatible)"
                            + " back to the main app where the authentication was initiated."
                            + " This value is not applicable if the authentication is directly performed by the main app."
                            + " Furthermore, this value is ignored on Android, where the back stack mechanism is used instead.",
            optional = true)
    private String redirectUri;

    // The regex accepts only a letter followed by letters, digits, "+", "-" or ".". That is the
    // URI scheme syntax, so "OneApp-1" is accepted and "1app" or "my_app" is rejected.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(
            description = "Allows to override the scheme of the mobile authentication URI which is returned by the authentication step.\n"
                    + "The scheme of the authentication URI determines, which app to open on the mobile device for authentication.\n"
                    + "This is useful when migrating from one authentication app (such as Airlock 2FA) to a different authentication app.\n"
                    + "For example, during a migration, this step can be used to support the previous authentication app by overriding\n"
                    + "the scheme of the new app with the scheme of the previous app.\n",
            validationRegex = "^[a-zA-Z][a-zA-Z0-9\\+\\-\\.]*$",
            exampleValues = {"airlock2fa", "OneApp-1"},
            optional = true)
    private String schemeOverride;

    // Returns an empty Optional when no redirect URI is set. Otherwise it wraps the configured
    // string in the domain type, creating a new wrapper on each call.
    public Optional<Airlock2FAMobileOnlyRedirectUri> getRedirectUri() {
        return Optional.ofNullable(redirectUri).map(Airlock2FAMobileOnlyRedirectUri::new);
    }

    // Returns null rather than an Optional when the override is unset, so callers must check for
    // null before replacing the scheme.
    @Nullable
    public String getSchemeOverride() {
        return schemeOverride;
    }

    // The PMD suppression covers a constructor that exists only to carry @Builder. Because it is
    // private, code outside this class builds instances through the generated builder or uses the
    // no-args constructor.
    @SuppressWarnings("PMD.UnnecessaryConstructor") // lombok warnings
    @Builder
    private Airlock2FAMobileOnlyAuthenticationStepConfig(
            final FlowConditionConfig skipCondition,
            final FlowConditionConfig preCondition,
            final boolean requiresActivation,
            final List<TagConfig> tagsOnSuccess,
            final @Nullable StepIdConfig stepId,
            final List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            final List<DynamicStepActivationConfig> dynamicStepActivations,
            final Map<String, StepIdConfig> onFailureGotos,
            final List<ValueMapProviderConfig> customResponseAttributes,
            final List<ValueMapProviderConfig> customFailureResponseAttributes,
            final Airlock2FASettings airlock2faSettings,
            final String redirectUri,
            final boolean respectCooldownPeriod) {
        // The shared settings are passed on in the order the superclass constructor declares them.
        // respectCooldownPeriod goes last even though redirectUri comes before it here, so
        // reordering arguments of the same type would silently swap settings.
        super(
                skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                interactiveGotoTargets,
                dynamicStepActivations,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes,
                airlock2faSettings,
                respectCooldownPeriod);
        // The raw string is stored unchanged, and null is allowed. Conversion to
        // Airlock2FAMobileOnlyRedirectUri is deferred to getRedirectUri, so an absent value never
        // reaches the domain type's constructor.
        this.redirectUri = redirectUri;
    }
}
