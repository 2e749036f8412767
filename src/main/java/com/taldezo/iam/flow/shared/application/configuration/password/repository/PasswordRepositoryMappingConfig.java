/*
 * One entry of a selection repository: it pairs a flow condition with the repository to use when
 * that condition holds. Lombok provides a builder, an all-arguments constructor and a no-args
 * constructor; the no-args constructor leaves both fields null until they are populated.
 */
package com.taldezo.iam.flow.shared.application.configuration.password.repository;

import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Plugin(
		description = "Selects a password repository based on a condition.",
		displayName = "Password Repository Mapping")
@Builder
@Getter
public class PasswordRepositoryMappingConfig {

	@PluginProperty(
			description = "Condition that has to be fulfilled for this repository to be selected.",
			optional = false)
	private FlowConditionConfig condition;

	/**
	 * Typed as the repository interface, so the chosen repository may itself be another
	 * mapping-based selection.
	 */
	@PluginProperty(
			description = "Defines the password repository plugin used when the condition is fulfilled.",
			optional = false)
	private PasswordRepositoryConfig passwordRepository;
}
