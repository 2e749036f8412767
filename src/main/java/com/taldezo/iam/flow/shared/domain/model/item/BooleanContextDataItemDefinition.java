/*
 * Defines a context data item holding a Boolean, built from its config and injected validators,
 * with the shared validation, conversion and user storage handled by
 * ContextDataItemDefinitionBase.
 */
package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.BooleanContextDataItemDefinitionConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * Data item definition for booleans.
 */
@LogicForConfig(BooleanContextDataItemDefinitionConfig.class)
public class BooleanContextDataItemDefinition extends ContextDataItemDefinitionBase<Boolean> {

	@Inject
	public BooleanContextDataItemDefinition(BooleanContextDataItemDefinitionConfig config,
			List<Validator<Boolean>> validators) {
		super(config, validators);
	}

	@Override
	protected Optional<Boolean> convertInternal(@Nonnull Object value) {
		// Reached only when the base convert did not take the value as the configured type;
		// anything but a Boolean, such as the string "true", yields empty rather than being
		// parsed.
		if (value instanceof Boolean) {
			return Optional.of((Boolean) value);
		}
		return Optional.empty();
	}

	@Override
	public UserDataItemInfo<Boolean> getItemInfo(Optional<Boolean> currentValue) {
		return UserDataItemInfoFactory
				.createBooleanUserDataItemInfo(getFieldName(), currentValue, isRequired(), getAllValidationInfos());
	}

}
