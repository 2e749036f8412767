/*
 * Configuration of a non-interactive flow step that ends the current flow with a configured error
 * code. Its plugin description says that, unlike the Failure Step, it counts no failed attempts.
 * Marker interfaces register it for the authorization, authentication, user self-registration,
 * public and regular self-service, technical client registration and transaction approval flow
 * types. Because the step always fails, its success tags and failure gotos are fixed as empty.
 * This holds both in the superclass call and in the overridden getters, so the builder offers no
 * way to set them.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Plugin(displayName = "Abort Step",
    description = "A flow step to abort the current flow." +
        " This step always fails with the configured error code." +
        " In contrast to \"Failure Step\", no failed attempts are counted with this step.")
@Groups(openGroups = "Basic Settings",
    groupSequence = {
        "Basic Settings",
        "Tags/Guards",
        "Flow Control"
    }
)
@Getter
@NoArgsConstructor
public final class AbortStepConfig
    extends AbstractFlowStepConfig
    implements StepConfigForAuthorizationFlows,
               StepConfigForAuthenticationFlows,
               StepConfigForUserSelfRegFlows,
               StepConfigForPublicSelfServiceFlows,
               StepConfigForTechClientRegFlows,
               StepConfigForTransactionApprovalFlows,
               StepConfigForSelfServiceFlows,
               NonInteractiveStepConfig {

    // Holds the same text as the displayName in the @Plugin annotation above.
    public static final String ABORT_STEP_PLUGIN_NAME = "Abort Step";

    // Mandatory (optional = false) and shown in the Basic Settings group; Lombok's @Getter exposes
    // it as getErrorCode().
    @StringProperty(description =
        "The error code which will be included in the response. Allows specifying the reason for aborting " +
            "the current flow.",
        exampleValues = "FLOW_ABORTED_INTENTIONALLY",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String errorCode;

    // Returns the same immutable empty list that the constructor hands to the superclass, so
    // inherited state and getter agree.
    @Override
    public List<TagConfig> getTagsOnSuccess() {
        // Not evaluated in this step because it always fails
        return Collections.emptyList();
    }

    @Override
    public Map<String, StepIdConfig> getOnFailureGotos() {
        // Not evaluated in this step because it always fails
        return Collections.emptyMap();
    }

    // Lombok builds a builder over exactly these parameters, so tags on success and failure gotos
    // can't be supplied; stepId may be null.
    @Builder
    public AbortStepConfig(String errorCode, FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
                           @Nullable StepIdConfig stepId, List<ValueMapProviderConfig> customResponseAttributes,
                           List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // Collections.emptyList() and Collections.emptyMap() fill the tag and goto arguments that
        // this constructor does not accept. This keeps the superclass fields consistent with the
        // two overridden getters.
        super(skipCondition, preCondition, requiresActivation, Collections.emptyList(), stepId, Collections.emptyMap(),
            customResponseAttributes, customFailureResponseAttributes);
        this.errorCode = errorCode;
    }
}
