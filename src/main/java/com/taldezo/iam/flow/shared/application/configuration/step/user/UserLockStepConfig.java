/*
 * Describes the configuration of a non-interactive flow step that, per its plugin description,
 * locks the current user with a configurable reason. The reason is kept as a raw string and
 * converted to a LockReason only when it is read. Every other setting passes through the builder
 * constructor to the shared step base class.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.user;

import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.domain.model.locking.LockReasons;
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
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * The groups are listed in display order, and only "Basic Settings" is open by default; the
 * no-args constructor leaves lockReason null until it is set another way.
 */
@NoArgsConstructor
@Groups(
        openGroups  = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards"})
@Plugin(
        displayName = "User Lock Step",
        description =
                "<p>Step that locks the current user.</p>"
                        + "<p>This step is non-interactive and immediately locks the current user with the configured lock reason. "
                        + "For usability reasons, it is recommended to precede this step with an interactive step that allows the "
                        + "user to confirm the lock action, such as an Acknowledge Message Step or an approval step.</p>")
public final class UserLockStepConfig extends AbstractFlowStepConfig implements
        StepConfigForAuthorizationFlows,
        StepConfigForAuthenticationFlows,
        StepConfigForPublicSelfServiceFlows,
        StepConfigForSelfServiceFlows,
        NonInteractiveStepConfig
{
    // The default lives only in the annotation; neither constructor here assigns it, so a builder
    // call that omits lockReason leaves this field null.
    @StringProperty(optional = true,
            defaultValue = "LockReason.SelfLockout",
            description =
                    "<p>The lock reason to be set upon locking.</p>"
                            + "<p>When displayed in the Adminapp, the lock reason is translated using the key "
                            + "<tt>user.account-state.<lock-reason></tt>, e.g. <tt>user.account-state.LockReason.SelfLockout</tt>.</p>")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String lockReason;

    // The string is converted through LockReasons on every call, so an unknown or missing reason
    // is not checked when the config is built; whatever the conversion does with it happens here.
    public LockReason getLockReason() {
        return LockReasons.toLockReason(lockReason);
    }

    // The constructor is private, so code outside this class builds through the generated builder;
    // @Singular adds tagOnSuccess for one tag at a time and yields an empty list when none are
    // added, while the other unset lists arrive as null and requiresActivation defaults to false.
    @Builder
    private UserLockStepConfig(String lockReason, FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // The base class takes the shared step settings in this exact order, and only lockReason
        // is kept in this class.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        this.lockReason = lockReason;
    }
}
