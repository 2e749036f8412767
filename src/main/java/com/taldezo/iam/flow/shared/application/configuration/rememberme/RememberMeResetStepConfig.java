/*
 * Configures a non-interactive flow step for invalidating a user's Remember-Me sessions. The
 * marker interfaces it implements make it usable in self-service, authentication, authorization
 * and public self-service flows. It holds a required repository config and an optional JSP
 * credential persister, plus the common step settings that it hands up to AbstractFlowStepConfig.
 * Instances come either from the private builder constructor or empty from the no-args
 * constructor, and the two getters expose the step-specific values.
 */
package com.taldezo.iam.flow.shared.application.configuration.rememberme;

import com.taldezo.iam.common.application.configuration.rememberme.RememberMeRepositoryConfig;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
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
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The groups annotation lists three sections in display order, with only Basic Settings open. Both
 * of this step's own properties sit in Basic Settings.
 */
@Plugin(displayName = "Remember-Me Reset Step",
        description = "Non-interactive step to invalidate all Remember-Me sessions of a user.")
@Groups(
        openGroups = {"Basic Settings"},
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control"
        }
)
@NoArgsConstructor
public final class RememberMeResetStepConfig extends AbstractFlowStepConfig
        implements NonInteractiveStepConfig,
        StepConfigForSelfServiceFlows,
        StepConfigForAuthenticationFlows,
        StepConfigForAuthorizationFlows,
        StepConfigForPublicSelfServiceFlows {

    // Marked non-optional, so a step without a repository is not a valid configuration.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(description = "Repository where the Remember-Me sessions are persisted.",
            optional = false,
            displayName = "Remember-Me Repository")
    private RememberMeRepositoryConfig repository;

    // Optional, so when it is unset its getter returns null and callers have to handle that
    // absence.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(description = "Credential persister to delete the legacy cookie secrets from JSP-based authentication." +
                " Only needed as long as there are still users with valid Remember-Me secrets from JSP-based authentication.",
            displayName = "JSP Credential Persister",
            optional = true)
    private CredentialPersister jspCredentialPersister;

    // The builder covers the inherited step settings as well as this step's own properties.
    @Builder
    private RememberMeResetStepConfig(@Nullable FlowConditionConfig skipCondition,
            @Nullable FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, RememberMeRepositoryConfig repository,
            CredentialPersister jspCredentialPersister) {
        // The eight inherited settings go to the superclass first, as Java requires before this
        // class's own fields can be assigned.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        // Assigned without a null check: the required flag on the repository is only declared in
        // its annotation and is not enforced here.
        this.repository = repository;
        this.jspCredentialPersister = jspCredentialPersister;
    }

    public RememberMeRepositoryConfig getRepository() {
        return repository;
    }

    // May return null, because the property is optional and the constructor stores whatever it
    // receives.
    public CredentialPersister getJspCredentialPersister() {
        return jspCredentialPersister;
    }

}
