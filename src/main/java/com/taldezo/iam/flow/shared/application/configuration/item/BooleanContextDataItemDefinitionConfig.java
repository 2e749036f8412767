/*
 * Defines the plugin configuration for a context data item that holds a boolean: a mandatory name
 * object pointing at the entry in the context data, a required flag, and two optional flags that
 * restrict the accepted value to true only or to false only. Unlike the date-based item
 * configurations, it has no validator list and no input purpose. The one cross-property rule, that
 * both restricting flags cannot be enabled at once, is enforced by a static configuration
 * validator that reads the flags by property name instead of through the instance.
 */
package com.taldezo.iam.flow.shared.application.configuration.item;

import com.taldezo.iam.core.application.configuration.contextdata.BooleanContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
	displayName = "Boolean User Context Data Item",
	description = "User context data item that stores a boolean value."
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class BooleanContextDataItemDefinitionConfig implements ContextDataItemDefinitionConfig<Boolean> {


	/**
	 * Mandatory in configuration; getContextDataItemName dereferences it, so an instance built
	 * without it throws NullPointerException there.
	 */
	@PluginProperty(
		description = "The context data item in the context data.",
		optional = false
	)
	private BooleanContextDataItemNameConfig contextDataName;

	/**
	 * The annotation default of true is not applied by the Lombok builder or the no-args
	 * constructor, which leave this field false unless it is set explicitly.
	 */
	@BooleanProperty(
		description = "Specifies whether this context data item is required for the step to validate successfully.",
		defaultValue = "true",
		optional = true
	)
	private boolean required;

	/**
	 * With both restricting flags false, either boolean value is accepted; enabling this one
	 * together with valueMustBeFalse is rejected by checkValiatorProperties.
	 */
	@BooleanProperty(
		description = "If enabled, only 'true' is considered a valid value.",
		defaultValue = "false",
		optional = true
	)
	private boolean valueMustBeTrue;

	/**
	 * Must equal the field name valueMustBeTrue, because the validator reads the property by this
	 * key; renaming one without the other breaks the check.
	 */
	private static final String VALUE_MUST_BE_TRUE = "valueMustBeTrue";

	@BooleanProperty(
		description = "If enabled, only 'false' is considered a valid value.",
		defaultValue = "false",
		optional = true
	)
	private boolean valueMustBeFalse;

	/**
	 * Key for reading valueMustBeFalse in the validator, so it must match that field name.
	 */
	private static final String VALUE_MUST_BE_FALSE = "valueMustBeFalse";

	@Override
	public String getContextDataItemName() {
		return contextDataName.getContextDataName();
	}

	@Override
	public Class<Boolean> getType() {
		return Boolean.class;
	}

	@Override
	public Optional<String> getInputPurpose() {
		// Boolean items carry no input purpose, so this is always empty.
		return Optional.empty();
	}

	/**
	 * Static and annotated so it checks the raw configuration, using the effective value the
	 * reader resolves for each flag in the given environment and context; for example true and
	 * true throws, while true and false or false and false pass.
	 */
	@ConfigurationValidator
	public static void checkValiatorProperties(final PluginConfiguration pc, final ConfigurationEnvironment env,
		final ConfigurationContext context, final Environment valEnv) //NOSONAR
		throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		final boolean valMustBeTrue = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc, VALUE_MUST_BE_TRUE, env, context);
		final boolean valMustBeFalse = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc, VALUE_MUST_BE_FALSE, env, context);

		if (valMustBeTrue && valMustBeFalse) {
			// The violation is reported against the valueMustBeTrue property only, even though
			// both flags caused it.
			throw new PropertyConstraintViolationException(VALUE_MUST_BE_TRUE, pc, env, context,
				"Value to be validated cannot be 'true' and 'false' at the same time.");
		}
	}

}
