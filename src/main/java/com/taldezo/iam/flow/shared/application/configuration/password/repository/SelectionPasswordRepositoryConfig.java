/*
 * Configuration for a password repository that delegates to one of several other repository
 * configurations. It keeps an ordered list of condition-to-repository mappings plus a fallback,
 * and it is itself a PasswordRepositoryConfig, so it can appear wherever a single repository is
 * expected.
 */
package com.taldezo.iam.flow.shared.application.configuration.password.repository;

import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * A password repository plugin that selects a password repository based on some configurable condition.
 */
@Plugin(
		description = "A password repository plugin that selects a password repository based on a configurable condition." +
				" The first fulfilled condition defines the password repository plugin to use. If none matches," +
				" the default password repository is used.",
		displayName = "Selection Password Repository")
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class SelectionPasswordRepositoryConfig implements PasswordRepositoryConfig {

	@PluginListProperty(
			description = "Mappings between conditions and password repository plugins.",
			optional = false)
	@Singular
	private List<PasswordRepositoryMappingConfig> passwordRepositoryMappings;

	/**
	 * Required fallback; because it is typed as the interface, it may be another selection
	 * repository, which nests selections.
	 */
	@PluginProperty(
			description = "The default password repository plugin that will be used when none of the configured conditions"
					+ " is fulfilled.",
			optional = false)
	private PasswordRepositoryConfig defaultPasswordRepository;
}
