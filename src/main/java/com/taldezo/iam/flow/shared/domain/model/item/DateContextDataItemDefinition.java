/*
 * Defines a context data item whose value is a LocalDate, accepting strings that Dates considers
 * valid local dates and converting them before validation and storage on the user.
 */
package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.DateContextDataItemDefinitionConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * Data item definition for dates. Saved as a LocalDate on the user,
 * but also accepted as a String holding a valid local date.
 */
@LogicForConfig(DateContextDataItemDefinitionConfig.class)
public class DateContextDataItemDefinition extends ContextDataItemDefinitionBase<LocalDate> {

	@Inject
	public DateContextDataItemDefinition(DateContextDataItemDefinitionConfig config,
			List<Validator<LocalDate>> validators) {
		super(config, validators);
	}

	@Override
	protected Optional<LocalDate> convertInternal(@Nonnull Object value) {
		// Strings are first checked with isValidLocalDate so toLocalDate only sees accepted input;
		// anything else returns empty, and the base convert then logs an unrecognized type.
		if (value instanceof String && Dates.isValidLocalDate((String) value)) {
			return Optional.of(Dates.toLocalDate((String) value));
		}
		return Optional.empty();
	}

	@Override
	public UserDataItemInfo<LocalDate> getItemInfo(Optional<LocalDate> currentValue) {
		// The info carries the field name, current value, required flag, validator infos and input
		// purpose.
		return UserDataItemInfoFactory
				.createDateUserDataItemInfo(getFieldName(), currentValue, isRequired(), getAllValidationInfos(),
						getInputPurpose());
	}

}
