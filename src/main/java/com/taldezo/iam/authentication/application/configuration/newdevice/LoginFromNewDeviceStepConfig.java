/*
 * Holds the configuration of a non-interactive authentication-flow step whose plugin metadata
 * describes spotting logins from new devices through an encrypted cookie. Its only own state is
 * the cookie settings. The other flow settings reach the superclass through the Lombok-built
 * private constructor. The @Groups annotation orders the property groups and marks Basic Settings
 * as open.
 */
package com.taldezo.iam.authentication.application.configuration.newdevice;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.newdevice.NewDeviceCookieConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The description is HTML, and its list gives the step's phases in order: find the cookie, decrypt
 * it, check past logins, publish the event on a first login or an exceeded validity, then rewrite
 * the cookie.
 */
@Plugin(
        displayName = "Login From New Device Step",
        description = "Step which publishes an event if the user logged in from a new device:\n<ol>\n" +
                      "<li>Looks for a cookie with the configured name.</li>\n" +
                      "<li>Decrypts the cookie with the configured key.</li>\n" +
                      "<li>Uses the cookie to find out if the user already logged in from the current device.</li>\n" +
                      "<li>Triggers an event if it is the first login from that device " +
                      "or the time since the last login exceeds the configured validity.</li>\n" +
                      "<li>Updates the cookie and sets it in the response.</li>\n</ol>"
)
@Groups(
        openGroups = {"Basic Settings"},
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"}
)
@Getter
@NoArgsConstructor
public final class LoginFromNewDeviceStepConfig extends AbstractFlowStepConfig implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows {

    // Setting optional to false makes the cookie settings required, and the group identifier
    // reuses the Basic Settings name declared in @Groups.
    @PluginProperty(description = "Configures the cookie that stores information about users who have logged in on a device.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private NewDeviceCookieConfig cookieSettings;

    // @Builder on this private constructor makes Lombok generate a builder whose setters match
    // these parameters; stepId is annotated nullable.
    @Builder
    private LoginFromNewDeviceStepConfig(NewDeviceCookieConfig cookieSettings, FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, String authenticationMethodId) {
        // The superclass takes the shared step settings in its own order: skip and pre conditions,
        // activation flag, tags, step id, failure gotos, then success and failure response
        // attributes.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        this.cookieSettings = cookieSettings;
    }
}
