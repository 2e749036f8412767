/*
 * Defines a string context data item restricted to a configured list of allowed values. The
 * constructor builds a single EnumValidator from that list instead of taking injected validators,
 * and the base class runs it whenever a value is present; absent values are checked only against
 * the required flag.
 */
package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.EnumContextDataItemDefinitionConfig;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import lombok.AllArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Map a String representing the desired enum value to the user;
 * input values are case-sensitive.
 */
@LogicForConfig(EnumContextDataItemDefinitionConfig.class)
public class EnumContextDataItemDefinition extends ContextDataItemDefinitionBase<String> {

	/**
	 * Matching uses List.contains, so it is exact and case-sensitive: with values ["RED"], the
	 * input "red" fails with INVALID_VALUE.
	 */
	@AllArgsConstructor
	private static class EnumValidator implements Validator<String> {

		private final String fieldName;
		private final List<String> values;

		@Override
		public ValidationResult validate(String toValidate) {
			Objects.requireNonNull(toValidate);
			if (!values.contains(toValidate)) {
				return ValidationResult.singleError(fieldName, GenericError.INVALID_VALUE);
			}

			return ValidationResult.valid();
		}
	}

	/**
	 * Kept here because the base class config field is private and getItemInfo needs the allowed
	 * values.
	 */
	private final EnumContextDataItemDefinitionConfig config;

	@Inject
	public EnumContextDataItemDefinition(EnumContextDataItemDefinitionConfig config) {
		super(config, Lists.newArrayList(new EnumValidator(config.getContextDataItemName(), config.getValues())));
		this.config = config;
	}

	@Override
	protected Optional<String> convertInternal(@Nonnull Object value) {
		// No conversion is offered, so only values the base convert accepts as the configured type
		// get through.
		return Optional.empty();
	}

	@Override
	public UserDataItemInfo<String> getItemInfo(Optional<String> currentValue) {
		return UserDataItemInfoFactory
				.createEnumDataItemInfo(getFieldName(), currentValue, isRequired(), config.getValues(),
						getInputPurpose());
	}

}
