/*
 * Defines a context data item holding a plain string, using injected validators and the shared
 * base logic for validation, conversion and storage on the user.
 */
package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.StringContextDataItemDefinitionConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * Data item for data storing Java strings.
 */
@LogicForConfig(StringContextDataItemDefinitionConfig.class)
public final class StringContextDataItemDefinition extends ContextDataItemDefinitionBase<String> {

	@Inject
	public StringContextDataItemDefinition(StringContextDataItemDefinitionConfig config,
			List<Validator<String>> validators) {
		super(config, validators);
	}

	/**
	 * if the supplied object is already a string, convert implicit
	 */
	@Override
	protected Optional<String> convertInternal(@Nonnull Object value) {
		// Only String instances pass; other objects such as numbers are not turned into strings
		// and yield empty, which the base convert logs.
		if (value instanceof String) {
			return Optional.of((String) value);
		}
		return Optional.empty();
	}

	public UserDataItemInfo<String> getItemInfo(Optional<String> currentValue) {
		// Item info lists the field name, current value, required flag, all validator infos and
		// input purpose.
		return UserDataItemInfoFactory
				.createStringUserDataItemInfo(getFieldName(), currentValue, isRequired(), getAllValidationInfos(),
						getInputPurpose());
	}
}
