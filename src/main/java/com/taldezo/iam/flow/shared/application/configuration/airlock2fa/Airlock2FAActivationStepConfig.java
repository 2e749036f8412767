/*
 * Configures the activation step that shows a QR code for enrolling a 2FA device. It holds the
 * settings reference, the enrollment timeout, the short activation code option and the short-lived
 * Online QR Code options, and hands them to the step as typed values. The plugin framework fills
 * the fields from the annotated properties and runs the two static validators on the raw
 * configuration. Code can instead use the Lombok builder constructor, which passes the
 * flow-control arguments to the superclass. The getters turn the stored seconds and flags into a
 * Duration, a boolean and an optional settings object.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.configuration.airlock2fa.validation.Airlock2FAShortLivedQrCodeConfigValidator;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings.shortLivedOnlineQrCodeSettings;
import static java.time.Duration.ofSeconds;
import static java.util.Optional.empty;
import static java.util.Optional.of;

/**
 * Activation step of the authentication flow: it is skipped when the user already has an Airlock
 * 2FA device, so it only adds the first device. The additional activation step also adds further
 * devices.
 */
@Plugin(
        description = """
                <p>Step to activate an Airlock 2FA device. This step will generate a QR code (and an Airlock 2FA account if necessary) that \
                needs to be scanned by the device to be activated.</p>\
                <p>The step is skipped if the user already has an Airlock 2FA device.</p>""",
        displayName = Airlock2FAActivationStepConfig.DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Short-Lived Online QR Code Settings", "Tags/Guards", "Flow Control"}
)
@NextActions(Airlock2FAActivationStep.Airlock2FAActivationStepAction.class)
@NoArgsConstructor
public class Airlock2FAActivationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows, GenericAirlock2FAActivationStepConfig {

    // This is a compile-time constant so that the @Plugin annotation can reference it.
    public static final String DISPLAY_NAME = "Airlock 2FA Activation Step";

    // Required, with no default. Lombok's @Getter here generates getAirlock2faSettings, the only
    // generated getter in this class; every other value is read through a hand-written method.
    @PluginProperty(displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private Airlock2FASettings airlock2faSettings;

    // The range is 60 s to 7776000 s, which is 90 days. The value only governs QR-code enrollment,
    // not activation letters.
    @IntegerProperty(
            displayName = "Enrollment Timeout [s]",
            description = "The duration (in seconds) an enrollment QR code should be valid."
                    + "<p><b>Note:</b> This value is not used when generating activation letters.</p>",
            optional = true,
            exampleValues = 300,
            defaultValue = 300,
            minValue = 60,
            maxValue = 7776000
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int enrollmentTimeoutSeconds;

    // Defaults to false. A configuration that turns this on together with
    // enableShortLivedOnlineQrCodes fails the local validator. An instance made through the
    // builder skips that validator and can hold both flags.
    @BooleanProperty(
            defaultValue = "false",
            displayName = "Provide Short Activation Code",
            description = """
                    If enabled, the activation step will provide a short activation code as an additional option to enroll a new device.\
                    <p><b>Note:</b> This feature cannot be used in combination with short-lived Online QR Codes.</p>""",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean provideActivationCodeShort;

    // Gates the whole group. When it is false, the shared validator returns after reading only
    // this flag, so no rule is checked between the validity, the overlap and the enrollment
    // timeout.
    @BooleanProperty(
            displayName = "Enable Short-Lived Online QR Codes",
            description = """
                    <p>Whether to enable short-lived Online QR Codes. Unlike regular Online QR Codes, these are refreshed regularly, \
                    allowing for shorter individual validities.</p>
                    <p>Shorter validities enhance security, since forwarding a QR code to victims and tricking them to scan the QR code \
                    becomes more difficult if the available time window is small.</p>""",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private boolean enableShortLivedOnlineQrCodes;

    // The overlap is counted inside this validity, not added to it. With the defaults, 10 s
    // validity and 3 s overlap meet the rule that the overlap stays below half the validity (3 <
    // 5).
    @IntegerProperty(
            displayName = "QR Code Validity [s]",
            description = """
                    <p>The maximum amount of time in seconds for which an Online QR Code is valid after it is first displayed to
                    the end user (ignoring latency). This duration includes the time defined for the validity overlap.
                    It only limits the time for scanning the QR code, not for the confirmation or approval afterwards.</p>
                    <p><strong> Security Notice: The validity duration represents the attack window. Choosing a small validity makes
                    attacks more difficult, in cases where an attacker attempts to forward a QR code to a victim for scanning.</strong></p>
                    <p>This setting is only active if short-lived Online QR Codes are enabled.</p>""",
            optional = true,
            defaultValue = 10,
            minValue = 3
    )
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedQrCodeValidity;

    // The shared validator requires 2 * overlap < validity. With the minimum overlap of 2, the
    // validity must therefore be at least 5, above its own minimum of 3: validity 3 or 4 with
    // overlap 2 is rejected while short-lived codes are on, and 5 passes (4 < 5).
    @IntegerProperty(
            displayName = "QR Code Validity Overlap [s]",
            description = """
                    <p>Defines the duration in seconds during which the previously displayed QR Code is still valid after being
                    replaced by the next QR code in sequence.</p>
                    <p>This provides time for pending requests to complete and ensures that a valid QR code is displayed at every
                    moment in time, provided that there are no network or performance issues.</p>
                    <p>The validity overlap must meet the following criteria:</p>
                    <ul>
                    <li>It must be smaller than half the overall validity of the QR code.</li>
                    <li>It must be larger than the Loginapp UI polling interval (1s) plus the network latency (IAM backend &rarr;
                    Loginapp UI plus Mobile Device &rarr; Futurae Backend).<br/>
                    Note that the polling interval may differ for custom user interfaces.</li>
                    </ul>
                    <p>This setting is only active if short-lived Online QR Codes are enabled.</p>""",
            optional = true,
            defaultValue = 3,
            minValue = 2
    )
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedQrCodeValidityOverlap;

    // This must equal the name of the enrollmentTimeoutSeconds field. The validator receives the
    // name as a string, so renaming the field without updating this constant breaks the link.
    private static final String ENROLLMENT_TIMEOUT_FIELD_NAME = "enrollmentTimeoutSeconds";

    // Static validators with this signature run on the raw configuration, not on an instance, and
    // localOnly limits them to this plugin's own configuration.
    @ConfigurationValidator(localOnly = true)
    public static void validateActivationCodeShortProperty(
            PluginConfiguration currentConfig,
            ConfigurationEnvironment env,
            ConfigurationContext ctx,
            Environment vEnv) throws ConfigurationException {
        // The shared rule enforces that a short activation code cannot be offered while
        // short-lived Online QR Codes are enabled.
        GenericAirlock2FAActivationStepConfig
                .validateShortLivedSettingsProhibitActivationCodeShort(currentConfig, env, ctx);
    }

    // The second shared rule compares the QR code validity with enrollmentTimeoutSeconds. With the
    // minimum timeout of 60, a validity of 61 fails; with the default of 300, any validity up to
    // 300 passes. The overlap rule runs first, so a configuration that breaks both reports only
    // the overlap.
    @ConfigurationValidator(localOnly = true)
    public static void validateShortLivedQrCodeSettings(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext ctx,
            Environment vEnv) throws ConfigurationException {
        // The enrollment timeout field is passed by name so the shared validator can check the
        // short-lived settings against it. No further field name is given, hence empty().
        Airlock2FAShortLivedQrCodeConfigValidator.runShortLivedSettingsValidation(
                ENROLLMENT_TIMEOUT_FIELD_NAME, empty(), config, env, ctx);
    }

    // authenticationMethodId is accepted by the builder but not stored
    @Builder
    protected Airlock2FAActivationStepConfig(FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, Airlock2FASettings airlock2faSettings,
            String authenticationMethodId, int enrollmentTimeoutSeconds, boolean provideActivationCodeShort,
            boolean enableShortLivedOnlineQrCodes, int shortLivedQrCodeValidity, int shortLivedQrCodeValidityOverlap) {
        // The ten common flow-step arguments go to the superclass in this order; only the
        // parameters after them belong to this class. Lombok names each builder method after its
        // parameter, so enrollmentTimeoutSeconds(600) lands in the field of the same name.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The builder assigns values directly. The annotation defaults and minimum or maximum
        // bounds do not apply here, and nothing in this constructor checks them.
        this.airlock2faSettings = airlock2faSettings;
        // Kept in seconds. getEnrollmentTimeout converts it on each call, while
        // getShortLivedOnlineQrCodeSettings passes the raw seconds on.
        this.enrollmentTimeoutSeconds = enrollmentTimeoutSeconds;
        this.provideActivationCodeShort = provideActivationCodeShort;
        this.enableShortLivedOnlineQrCodes = enableShortLivedOnlineQrCodes;
        // A builder call that enables short-lived codes but sets neither validity nor overlap
        // stores 0 and 0, since unset ints default to 0. getShortLivedOnlineQrCodeSettings passes
        // those zeros on unchanged.
        this.shortLivedQrCodeValidity = shortLivedQrCodeValidity;
        this.shortLivedQrCodeValidityOverlap = shortLivedQrCodeValidityOverlap;
    }

    /**
     * @return the enrollment timeout - the time how long a QR code is valid
     */
    public Duration getEnrollmentTimeout() {
        // Seconds are converted to a Duration, for example 300 becomes five minutes.
        return ofSeconds(enrollmentTimeoutSeconds);
    }

    // Written by hand because @Getter is only on the settings field, and this name differs from
    // the boolean field's name.
    public boolean isProvideActivationCodeShortEnabled() {
        // The flag is returned unchanged; nothing at read time compares it with
        // enableShortLivedOnlineQrCodes.
        return provideActivationCodeShort;
    }

    /**
     * @return the short-lived Online QR Code settings, empty if they are disabled
     */
    public Optional<Airlock2FAShortLivedOnlineQrCodeSettings> getShortLivedOnlineQrCodeSettings() {
        // When short-lived codes are disabled this is empty, and the validity and overlap values
        // are ignored even if set. When enabled, the enrollment timeout is passed in as well. With
        // the defaults, that means a 10 s validity, a 3 s overlap and a 300 s enrollment timeout.
        return enableShortLivedOnlineQrCodes
                ? of(shortLivedOnlineQrCodeSettings(
                        shortLivedQrCodeValidity,
                        shortLivedQrCodeValidityOverlap,
                        enrollmentTimeoutSeconds))
                : empty();
    }
}
