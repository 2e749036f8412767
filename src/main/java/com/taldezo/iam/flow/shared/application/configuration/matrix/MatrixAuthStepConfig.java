/*
 * Describes a matrix card or index list checking step that can be used in both authentication and
 * transaction approval flows. The class adds no fields or behaviour of its own. Its builder
 * constructor passes every setting straight to CommonMatrixCheckingStepConfig, which stores them.
 * The class-level annotations supply the plugin description, the license module and the order of
 * the settings groups.
 */
package com.taldezo.iam.flow.shared.application.configuration.matrix;

import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.tanserver.service.TanService;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Groups are shown in groupSequence order, from Basic Settings to Advanced Settings, and only
 * Basic Settings starts expanded.
 */
@Plugin(description = "Step to verify a matrix card/index list challenge.",
    displayName = "Matrix Checking Step")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
@Groups(
    groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"},
    openGroups = {"Basic Settings"}
)
@NoArgsConstructor
public final class MatrixAuthStepConfig extends CommonMatrixCheckingStepConfig
    implements StepConfigForAuthenticationFlows, StepConfigForTransactionApprovalFlows {

  // Lombok generates a builder() whose build() calls this private constructor. Any builder
  // property left unset arrives as null, false or 0, so an unset maxRetries is 0, not a default
  // taken from the parent class.
  @Builder
  private MatrixAuthStepConfig(FlowConditionConfig skipCondition,
      FlowConditionConfig preCondition,
      boolean requiresActivation,
      List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      List<InteractiveGotoTargetConfig> interactiveGotoTargets,
      List<DynamicStepActivationConfig> dynamicStepActivations,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      TanService tanService,
      MatrixCardType tanListType,
      TokenListRenderer tokenListRenderer,
      String authenticationMethodId,
      int startIndex,
      Integer responseValidityMillis,
      int maxRetries,
      boolean newChallengeOnRetry,
      boolean countUnansweredChallenges,
      int unansweredChallengeTimeout,
      int maxUnansweredChallenges) {
    // The arguments go to the parent in exactly the parameter order. Several neighbours share a
    // type: both FlowConditionConfig values, both ValueMapProviderConfig lists, and the trailing
    // ints. Swapping two of them would still compile but would silently exchange their settings.
    super(skipCondition,
        preCondition,
        requiresActivation,
        tagsOnSuccess,
        stepId,
        interactiveGotoTargets,
        dynamicStepActivations,
        onFailureGotos,
        customResponseAttributes,
        customFailureResponseAttributes,
        tanService,
        tanListType,
        tokenListRenderer,
        authenticationMethodId,
        startIndex,
        responseValidityMillis,
        maxRetries,
        newChallengeOnRetry,
        countUnansweredChallenges,
        unansweredChallengeTimeout,
        maxUnansweredChallenges
    );
  }

}
