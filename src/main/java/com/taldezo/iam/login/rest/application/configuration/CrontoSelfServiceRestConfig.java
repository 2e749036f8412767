/*
 * Plugin configuration for the deprecated Cronto device-management REST self-service. It holds the
 * required CrontoHandler reference plus options for disabling all devices, the activation session
 * lifetime, ordering extra activation letters, and deactivation challenges. The plugin annotations
 * set each property's group, default and bounds. Lombok adds getters, a builder and both
 * constructors. Instances made through the builder or the no-argument constructor start at Java
 * defaults (null, false, 0), not at the annotation defaults.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The groupSequence sets the order of the groups, and only Basic Settings is open. The literal
 * group names here must match the groupIdentifier strings on the fields exactly.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Groups(groupSequence = {
        "Basic Settings",
        CrontoSelfServiceRestConfig.LETTER_SETTINGS,
        "Advanced Settings"
}, openGroups = "Basic Settings")
@Plugin(
        description = "Configures the Cronto device management REST self-service.",
        displayName = "Cronto Self-Services (Legacy)")
@DeprecatedPlugin(description = """
        The session-less Cronto self-service endpoints are deprecated and will be removed in a future IAM version. \
        Use protected self-service flows instead.""")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
public class CrontoSelfServiceRestConfig {

    // Shared constant, so the group sequence and the letter fields use the same name.
    public static final String LETTER_SETTINGS = "Letter Settings";

    // Mandatory property, tied to the globalCrontoSettings global plugin reference.
    @PluginProperty(description = "Manages the organization of the different Cronto tokens as well as the calls to the " +
            "Cronto engine. This is usually the same handler as used by the Cronto authenticator.",
            optional = false,
            globalPluginReference = "globalCrontoSettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CrontoHandler crontoHandler;

    @BooleanProperty(description = "If this option is checked, a user may disable all his Cronto devices in the " +
            "Cronto device management.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean userCanDisableAllDevices;

    // minValue 1 rules out a zero lifetime. The default of 120 allows two minutes between the call
    // that adds a device and the call that verifies its OTP.
    @IntegerProperty(description = "The maximum allowed time (in seconds) between the first REST call for adding a new " +
            "Cronto device, and the second call that verifies the OTP from the first call.",
            displayName = "Activation Session Lifetime [s]",
            optional = true,
            minValue = 1,
            defaultValue = 120,
            exampleValues = {60, 3000})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int activationSessionLifetime;

    // Boxed Boolean, unlike the other flags. An instance built without setting it holds null, and
    // unboxing the getter's result would then throw NullPointerException.
    @BooleanProperty(description = "<p>If this option is activated, users can order an additional activation letter, given " +
            "they have already received a letter but need a new one.</p>" +
            " <p>The letter can be ordered on the activation page and the device management page.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = LETTER_SETTINGS)
    private Boolean userCanOrderAdditionalLetter;

    // minValue 0 allows zero, which means no waiting time. With the default of 24, a letter
    // ordered at 08:00 allows another one from 08:00 the next day.
    @IntegerProperty(description = "<p>Number of hours that must at least have passed since the last Cronto " +
            "activation letter has been ordered. This is only used if \"User can order additional letter\" is " +
            "activated.</p>" +
            "<p><strong>Note:</strong>By setting this value to 0, no waiting time until an additional letter can be " +
            "ordered is required. However, it is recommended to set a different value to prevent a letter being " +
            "ordered while another one is still being printed or being delivered.</p>",
            optional = true,
            minValue = 0,
            defaultValue = 24,
            exampleValues = {12, 24, 48})
    @GroupProperty(groupIdentifier = LETTER_SETTINGS)
    private int minimalNewLetterIntervalInHours;

    // The annotation default is true, but the primitive field is false on instances built without
    // it.
    @BooleanProperty(description = "If enabled, a deactivation challenge is provided after deleting a device. " +
            "This challenge is used to remove the account from the app.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean provideDeactivationChallenge;
}
