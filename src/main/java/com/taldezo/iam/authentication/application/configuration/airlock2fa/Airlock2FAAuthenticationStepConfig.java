/*
 * An abstract base for Airlock 2FA authentication step configurations that holds a reference to
 * the shared Airlock 2FA settings and a flag for respecting the cooldown period. Subclasses pass
 * the common interactive-step arguments together with these two values through the protected
 * constructor. Both derived getters read from the referenced settings: one returns its repository
 * configuration, and the other combines its cooldown duration with the flag.
 */
package com.taldezo.iam.authentication.application.configuration.airlock2fa;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FARepositoryConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FACooldownSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The class-level Getter generates getAirlock2faSettings and isRespectCooldownPeriod alongside the
 * two hand-written getters below.
 */
@NoArgsConstructor
@Getter
public abstract class Airlock2FAAuthenticationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows {

    /**
     * This HTML fragment is built only from string literals, so it is a constant expression.
     * Subclasses can therefore concatenate it into the description text of their annotations.
     */
    protected static final String AUTH_METHOD_ID_EXPLANATION = "<p>The identifier of the authentication method for this step is '"
            + "AIRLOCK_2FA" + "' and is also the identifier for failed authentication attempts.</p>";

    /**
     * Both derived getters dereference this field. Calling either one while it is still null, for
     * example right after the no-args constructor, throws a NullPointerException.
     */
    @PluginProperty(displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FASettings airlock2faSettings;

    /**
     * The default is true. getCooldownSettings passes this flag along with the cooldown duration
     * from the shared settings.
     */
    @BooleanProperty(
            description = """
                    <p>If enabled, devices in cooldown cannot be used for authentication.</p>\
                    <p>If disabled, the step ignores the "Cooldown Period" for new devices configured in the \
                    "Airlock 2FA Settings". This is typically used for authentication steps that protect low-risk applications, \
                    such as a portal page, which can also be accessed using devices in cooldown.</p>\
                    <p>If no "Cooldown Period" is defined, enabling this property has no effect.</p>""",
            displayName = "Respect Cooldown Period",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean respectCooldownPeriod;

    /**
     * This constructor is protected, so only subclasses and classes in this package can call it.
     * It runs the common step setup first and then stores the two Airlock 2FA values.
     */
    protected Airlock2FAAuthenticationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, Airlock2FASettings airlock2faSettings,
            boolean respectCooldownPeriod) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.airlock2faSettings = airlock2faSettings;
        this.respectCooldownPeriod = respectCooldownPeriod;
    }

    /**
     * @return the repository configuration
     */
    public Airlock2FARepositoryConfig getRepository() {
        // The repository configuration comes straight from the referenced settings and is not
        // stored in this class.
        return airlock2faSettings.getRepository();
    }

    /**
     * @return the cooldown settings
     */
    public Airlock2FACooldownSettings getCooldownSettings() {
        // A new object is built on each call. For example, with the flag false it still carries
        // the configured cooldown duration, paired with false.
        return new Airlock2FACooldownSettings(airlock2faSettings.getCooldownDuration(), respectCooldownPeriod);
    }
}
