/*
 * Configures a non-interactive flow step that works with the OAuth 2.0 session repository it is
 * given. The marker interfaces it implements make the step available in self-service, public
 * self-service, authentication and authorization flows. Its builder constructor passes the common
 * step settings to AbstractFlowStepConfig and stores only the repository itself. The Groups
 * annotation orders the editor groups as Basic Settings, Tags/Guards and Flow Control, with Basic
 * Settings open.
 */
package com.taldezo.iam.oauth2.application.configuration.step;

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
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Non-interactive step to delete all OAuth 2.0 sessions of a user.
 */
@Plugin(
    displayName = "OAuth 2.0 Session Reset Step",
    description = "Non-interactive step to delete all OAuth 2.0 sessions of a user.")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@NoArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
public final class OAuth2SessionResetStepConfig extends AbstractFlowStepConfig implements NonInteractiveStepConfig, StepConfigForSelfServiceFlows,
        StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows, StepConfigForPublicSelfServiceFlows {

    // The required setting of this step; it is shown in the Basic Settings group.
    @PluginProperty(description = "OAuth 2.0 session repository.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2SessionRepositoryConfig sessionRepository;

    // Lombok generates the builder from this constructor; because of @Singular the builder can add
    // tags one at a time through tagOnSuccess as well as set the whole list, and the parameters
    // marked nullable may be left unset.
    @Builder
    public OAuth2SessionResetStepConfig(@Nullable FlowConditionConfig skipCondition,
                                        @Nullable FlowConditionConfig preCondition,
                                        boolean requiresActivation,
                                        @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
                                        @Nullable StepIdConfig stepId,
                                        Map<String, StepIdConfig> onFailureGotos,
                                        List<ValueMapProviderConfig> customResponseAttributes,
                                        List<ValueMapProviderConfig> customFailureResponseAttributes,
                                        OAuth2SessionRepositoryConfig sessionRepository) {
        // Every common step setting is forwarded unchanged to the superclass in the order its
        // constructor expects, including skip and pre conditions, activation, tags, failure gotos
        // and custom response attributes.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos, customResponseAttributes,
                customFailureResponseAttributes);
        // Stored without a null check; the only requirement stated here is the non-optional
        // property declaration on the field.
        this.sessionRepository = sessionRepository;
    }

}
