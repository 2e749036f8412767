/*
 * Checks the availableOptions list of a selection step configuration. No option may use the
 * reserved fallback option's name, and no two options may share a name. Both checks read effective
 * values through the configuration environment and context, and each throws a constraint violation
 * at the first problem it finds. The reserved-name check runs first, so a list that repeats the
 * fallback name reports it as reserved rather than as a duplicate.
 */
package com.taldezo.iam.flow.application.configuration.selection.step;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.flow.api.domain.model.selection.Option.FALLBACK_OPTION;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

/**
 * Validates selection configs.
 */
public final class SelectionStepConfigValidator {

	/**
	 * Asserts that all option names are unique and not reserved.
	 *
	 * @param stepConfig common step config to validate
	 * @param env the configuration environment
	 * @param context the configuration context
	 *
	 * @throws PropertyConfigurationException if a problem was detected
	 */
	public static void validateOptionNames(PluginConfiguration stepConfig, ConfigurationEnvironment env,
	                                       ConfigurationContext context) throws PropertyConfigurationException {
		// The list is read once and shared by both checks.
		List<PluginConfiguration> allOptions =
				effectivePluginListPropertyValue(stepConfig, "availableOptions", env, context);

		validateReservedOptionNames(allOptions, env, context);
		validateOptionNameUniqueness(stepConfig, allOptions, env, context);
	}

	private static void validateReservedOptionNames(List<PluginConfiguration> allOptions, ConfigurationEnvironment env,
	                                                ConfigurationContext context) throws PropertyConfigurationException {
		for (PluginConfiguration optionConfig : allOptions) {
			String name = effectiveStringConfigValue(optionConfig, "name", env, context);

			// Calling equals on the constant means a null name passes this check without error.
			if (FALLBACK_OPTION.getName().equals(name)) {
				// This error is attached to the offending option's own name property.
				throw new PropertyConstraintViolationException("name", optionConfig, env, context,
				                                               "Option name " + quote(name) + " is reserved.");
			}
		}
	}

	private static void validateOptionNameUniqueness(PluginConfiguration stepConfig,
	                                                 List<PluginConfiguration> allOptions, ConfigurationEnvironment env,
	                                                 ConfigurationContext context) throws PropertyConfigurationException {
		// Names are compared as exact strings, so mtan and MTAN count as distinct.
		Set<String> seenNames = new HashSet<>();
		for (PluginConfiguration optionConfig : allOptions) {
			String name = effectiveStringConfigValue(optionConfig, "name", env, context);

			// Null names are skipped, so options without a name never trip this check. For names
			// MTAN, FIDO, MTAN, add returns false at the third entry and the check throws there.
			if (name != null && !seenNames.add(name)) {
				// Unlike the reserved-name error, this one is attached to the step's
				// availableOptions property rather than to a single option.
				throw new PropertyConstraintViolationException("availableOptions", stepConfig, env, context,
				                                               "Option name " + quote(name) + " is not unique");
			}
		}
	}

	/**
	 * Static-only utility; the private constructor prevents instances.
	 */
	private SelectionStepConfigValidator() {}
}
