/*
 * Configures a step that has no settings of its own and succeeds as soon as it is initialised. It
 * implements the marker interfaces of seven flow types plus NonInteractiveStepConfig, so it can be
 * selected in each of those flows as a non-interactive step. The builder constructor forwards only
 * the common step settings and always fixes failure routing to an empty map.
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
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Plugin(displayName = "No Operation Step",
        description = "A flow step that does nothing, the initialization of the step lets the step be successful. "
                + "This can be useful in subflow selection for an option that requires no further action."
)
@Getter
@NoArgsConstructor(force = true)
public final class NoOperationStepConfig extends AbstractFlowStepConfig implements
        StepConfigForAuthorizationFlows, StepConfigForAuthenticationFlows,
        StepConfigForUserSelfRegFlows, StepConfigForPublicSelfServiceFlows,
        StepConfigForTechClientRegFlows, StepConfigForTransactionApprovalFlows,
        StepConfigForSelfServiceFlows, NonInteractiveStepConfig {


    private final Map<String, StepIdConfig> onFailureGotos = Collections.emptyMap();

    @Builder
    public NoOperationStepConfig(
            final FlowConditionConfig skipCondition,
            final FlowConditionConfig preCondition,
            final boolean requiresActivation,
            final List<TagConfig> tagsOnSuccess,
            @Nullable final StepIdConfig stepId,
            final List<ValueMapProviderConfig> customResponseAttributes,
            final List<ValueMapProviderConfig> customFailureResponseAttributes
    ) {
        // The empty map takes the failure-goto position, so no failure routing can be configured
        // on this step through the builder.
        super(
                skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                Collections.emptyMap(),
                customResponseAttributes,
                customFailureResponseAttributes
        );
    }
}
