/*
 * Configuration plugin for a public self-service step that finds the user from one or more
 * submitted context data items, with an optional CAPTCHA and a case-sensitivity switch. The field
 * annotations define the editable properties. All of them sit in the "Basic Settings" group, which
 * heads groupSequence and is the group listed in openGroups. @NextActions declares the
 * user-identifying step actions as the possible outcomes. Lombok's @Getter supplies
 * getContextDataItems, getCaptchaProvider and isIgnoreCase, and getUserDataItems presents the
 * items through the common user data step interface.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.StringContextDataItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.userdata.CommonUserDataStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Identifies the user of a public self-service flow by context data items. The logic is
 * PublicSelfServiceUserByDataIdentifyingStep; PublicSelfServiceUserByDataIdentifyingStepModule
 * turns the items and the ignore-case flag into the identification settings.
 */
@Plugin(displayName = "Public Self-Service User Identification By Data Step",
        description = "<p>Configuration for a public self-service flow step that identifies the user by context data items (user data).</p>"
                + "<p>The configured public self-service restrictions are checked for the identified user.</p>")
@NextActions(UserIdentifyingStep.UserIdentifyingStepAction.class)
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@NoArgsConstructor
@Getter
public final class PublicSelfServiceUserByDataIdentifyingStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForPublicSelfServiceFlows, CaptchaStepConfig, CommonUserDataStepConfig {

    // optional = false together with minElements = 1 asks the configuration to contain at least
    // one item. getUserDataItems streams this list without a null check.
    @PluginListProperty(description = CommonUserDataStepConfig.IDENTIFICATION_BY_DATA_ITEMS_DESCRIPTION,
            optional = false,
            minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<StringContextDataItemDefinitionConfig> contextDataItems;

    // When left unset the field is null, and the Lombok getter returns that null.
    @PluginProperty(displayName = "CAPTCHA",
            description = "If a CAPTCHA is configured, a CAPTCHA challenge will be added to: "
                    + "<ul><li>the response of the flow selecting request (when this step is the first interactive step in a flow). "
                    + "</li><li>the step response immediately preceding the protected step (when this step is not the first interactive step in a flow). "
                    + "</li></ul>To complete this step and proceed with the flow, the CAPTCHA must be solved successfully.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CaptchaProviderConfig captchaProvider;

    // When false, the default, the submitted strings are compared with exact case.
    @BooleanProperty(displayName = "Ignore Upper/Lower Case",
            description = CommonUserDataStepConfig.IDENTIFICATION_BY_DATA_IGNORE_CASE_DESCRIPTION,
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean ignoreCase;

    // Each element is cast to the interface type because Java generics do not let a List of the
    // concrete item class be returned as a List of the interface. Order is kept, and Stream.toList
    // builds a new unmodifiable list on each call, so adding to it throws.
    @Override
    public List<SelfServiceItemDefinitionConfig> getUserDataItems() {
        return contextDataItems.stream().map(item -> (SelfServiceItemDefinitionConfig) item).toList();
    }
}
