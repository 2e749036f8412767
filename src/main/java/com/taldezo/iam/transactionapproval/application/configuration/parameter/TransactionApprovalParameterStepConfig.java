/*
 * Defines the configuration of a transaction approval flow step that reads message parameters from
 * request attributes, and registers it with the plugin framework through its class annotations.
 * The builder-backed constructor passes every shared interactive step setting to the abstract base
 * and keeps only the list of parameter specifications itself. A Lombok no-argument constructor
 * also allows creating it without arguments. The allowed follow-up actions come from the step
 * implementation's action type, which ties this config to that implementation.
 */
package com.taldezo.iam.transactionapproval.application.configuration.parameter;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.HttpParameterSpec;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.transactionapproval.domain.model.parameter.TransactionApprovalParameterStepImpl;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * The group sequence orders the settings as Basic Settings, Tags/Guards, Flow Control, with only
 * Basic Settings open at first; the license restriction ties the plugin to the TransactionApproval
 * module affiliation.
 */
@NoArgsConstructor
@Plugin(displayName = "Transaction Approval Parameter Step",
		description = "Configuration for a transaction approval parameter passing flow step.")
@Groups(openGroups = "Basic Settings", groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control" })
@NextActions(TransactionApprovalParameterStepImpl.TransactionApprovalParameterStepActions.class)
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
public final class TransactionApprovalParameterStepConfig extends AbstractInteractiveFlowStepConfig
		implements StepConfigForTransactionApprovalFlows {

	// The list is optional, yet minElements = 1 means a list that is configured must hold at least
	// one specification; per the description, only attributes present in the request are passed on
	// after validation.
	@PluginListProperty(optional = true, description =
		"List of request attributes that specify parameters of the transaction approval message. "
		+ "After validation the present attributes are made available to the flow.",
		minElements = 1)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Getter
	private List<HttpParameterSpec> messageParameters;

	// The @Singular name gives the builder a tagOnSuccess method that adds one tag at a time,
	// besides the whole-list setter; stepId may be null.
	@Builder
	private TransactionApprovalParameterStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
			boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
			@Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes, List<HttpParameterSpec> messageParameters) {
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		// Stays null when the builder is given no list, which matches the optional property.
		this.messageParameters = messageParameters;
	}
}
