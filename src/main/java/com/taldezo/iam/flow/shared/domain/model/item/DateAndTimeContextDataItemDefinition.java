/*
 * Defines a context data item whose value is a java.util.Date; values not already of the
 * configured type may arrive as strings, which are parsed through Dates before validation and
 * storage on the user.
 */
package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.DateAndTimeContextDataItemDefinitionConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Data item definition for dates and times.
 * Saved as a java Date on the user, but also accepted as a parsable temporal String.
 */
@LogicForConfig(DateAndTimeContextDataItemDefinitionConfig.class)
public class DateAndTimeContextDataItemDefinition extends ContextDataItemDefinitionBase<Date> {

	@Inject
	public DateAndTimeContextDataItemDefinition(DateAndTimeContextDataItemDefinitionConfig config,
			List<Validator<Date>> validators) {
		super(config, validators);
	}

	@Override
	protected Optional<Date> convertInternal(@Nonnull Object value) {
		// The parsability check runs first so toDate is only called on strings Dates accepts;
		// other strings and non-string values yield empty, which the base convert logs and
		// returns.
		if (value instanceof String && Dates.isParsableTemporalString((String) value)) {
			return Optional.of(Dates.toDate((String) value));
		}
		return Optional.empty();
	}

	@Override
	public UserDataItemInfo<Date> getItemInfo(Optional<Date> currentValue) {
		// Unlike the Boolean item, the info here also carries the configured input purpose.
		return UserDataItemInfoFactory
				.createDateAndTimeUserDataItemInfo(getFieldName(), currentValue, isRequired(), getAllValidationInfos(),
						getInputPurpose());
	}

}
