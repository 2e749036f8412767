/*
 * Configuration for a non-interactive flow step that always fails the flow with a set error code
 * and names the authentication method whose failed-attempt counter is raised. Lombok supplies the
 * getters and a forced no-argument constructor, and the builder constructor passes the shared step
 * settings to AbstractFlowStepConfig. That constructor always gives the base class an empty
 * success-tag list and an empty failure-goto map, so callers cannot set them. The annotations give
 * the plugin's display name, its description and the order of its setting groups.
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

/**
 * A flow step to abort and fail the current flow. Increments the counter of failed factor attempts for a given authentication method.
 */
@Getter
@NoArgsConstructor(force = true)
@Plugin(displayName = FailureStepConfig.FAILURE_STEP_PLUGIN_NAME,
        description = "A flow step to abort and fail the current flow. This step always fails with the configured error code and increments the number of failed attempts for the configured authentication method. " +
                "If no failed attempts should be counted, use the \"Abort Step\" instead.")
@Groups(groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"},
        openGroups = "Basic Settings")
public final class FailureStepConfig extends AbstractFlowStepConfig implements StepConfigForAuthorizationFlows,
        StepConfigForAuthenticationFlows, StepConfigForUserSelfRegFlows, StepConfigForPublicSelfServiceFlows,
        StepConfigForTechClientRegFlows, StepConfigForTransactionApprovalFlows,
        StepConfigForSelfServiceFlows, NonInteractiveStepConfig {

    // Used as the plugin display name in the annotation above, so the shown name and this constant
    // stay the same.
    public static final String FAILURE_STEP_PLUGIN_NAME = "Failure Step";
    // Lombok @Getter exposes this as getTagsOnSuccess returning an empty, immutable list, matching
    // the empty list handed to the base class.
    private final List<TagConfig> tagsOnSuccess = Collections.emptyList();
    // Exposed through getOnFailureGotos as an empty map, so this step declares no goto targets for
    // failures.
    private final Map<String, StepIdConfig> onFailureGotos = Collections.emptyMap();
    // Required setting, stored exactly as the constructor receives it; no format check is done in
    // this class.
    @StringProperty(
            optional = false,
            description = "The error code which will be included in the response. "
                    + "Allows specifying the reason for aborting the current flow.",
            exampleValues = "FLOW_ABORTED_INTENTIONALLY")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String errorCode;
    // Selects which failed-attempts counter is increased; the example values are hints only and
    // nothing here restricts the string to them.
    @StringProperty(
            displayName = "Authentication Method Identifier",
            optional = false,
            description = "Identifies which failed factor attempts counter should be increased.",
            exampleValues = {"PASSWORD", "MTAN", "CRONTO", "FIDO", "AIRLOCK_2FA"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String authMethod;

    // Lombok builds a builder from these parameters only, so tagsOnSuccess and onFailureGotos
    // cannot be set through it.
    @Builder
    public FailureStepConfig(FlowConditionConfig skipCondition,
                             FlowConditionConfig preCondition,
                             boolean requiresActivation,
                             @Nullable StepIdConfig stepId,
                             List<ValueMapProviderConfig> customResponseAttributes,
                             List<ValueMapProviderConfig> customFailureResponseAttributes,
                             String errorCode,
                             String authMethod) {
        // Passes fixed empty collections in place of success tags and failure gotos, because a
        // step that always fails has no success path and no failure branch to configure.
        super(skipCondition, preCondition, requiresActivation, Collections.emptyList() /* no tags on success */,
                stepId, Collections.emptyMap() /* no failure gotos */, customResponseAttributes, customFailureResponseAttributes);
        // Assigned after the base class is set up; a builder that omits these leaves them null,
        // since optional=false is only annotation metadata and is not checked here.
        this.errorCode = errorCode;
        this.authMethod = authMethod;
    }
}
