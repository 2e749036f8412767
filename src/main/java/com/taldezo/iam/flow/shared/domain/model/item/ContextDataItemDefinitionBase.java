package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;
import com.taldezo.iam.common.domain.service.validation.ValidationResultFieldNameHelper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.item.UserDataItemDefinition;
import com.taldezo.iam.flow.shared.application.configuration.item.ContextDataItemDefinitionConfig;

import jakarta.annotation.Nonnull;

import lombok.AllArgsConstructor;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base implementation for item types, providing some key functionality shared by all types.
 *
 * @param <T> The java type of the item created by the definition.
 */
@AllArgsConstructor
public abstract class ContextDataItemDefinitionBase<T> implements UserDataItemDefinition<T> {

	private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataItemDefinitionBase.class);

	private final ContextDataItemDefinitionConfig<T> config;
	private final List<Validator<T>> validators;

	@Override
	public ValidationResult validate(Optional<T> value) {
		// An empty value skips every validator. It is an error only when the item is configured as
		// required.
		if (value.isEmpty()) {
			if (config.isRequired()) {
				return createRequiredResult();
			} else {
				return ValidationResult.valid();
			}
		}
		return validateValue(value.get());
	}

	@Override
	public final boolean isRequired() {
		return config.isRequired();
	}

	/**
	 * Create a ValidationResult with a REQUIRED error for this item.
	 *
	 * @return A ValidationResult for a missing value.
	 */
	private ValidationResult createRequiredResult() {
		return ValidationResult.invalid(ValidatorError
				.validatorError(config.getContextDataItemName(), GenericError.REQUIRED));
	}

	@Override
	public final Optional<T> convert(@Nonnull Object value) {
		try {
			// Values already of the configured type are passed through unchanged, and only other
			// types reach convertInternal. A null value would fail here on getClass.
			if (config.getType().isAssignableFrom(value.getClass())) {
				return Optional.of((T) value);
			}
		} catch (ClassCastException e) {
			LOG.debug(
					String.format("Could not convert received value of type '%s' for item '%s' to type '%s'.",
							value.getClass(), config.getContextDataItemName(), config.getType()),
					e);
			return Optional.empty();
		}

		// Each subclass decides which foreign types it accepts. An empty result is logged at debug
		// level and returned as empty.
		Optional<T> internalConversionResult = convertInternal(value);
		if (internalConversionResult.isPresent()) {
			return internalConversionResult;
		} else {
			LOG.debug(String.format("Unrecognized type ('%s') for item '%s'.", value.getClass(),
					config.getContextDataItemName()));
			return Optional.empty();
		}
	}

	/**
	 * Convert the given object to the java type of this definition. Used by {@link #convert(Object value)} when the
	 * value is not already of this java type.
	 *
	 * @param value The value to convert.
	 * @return A value of the java type of this definition, or empty if the value cannot be converted.
	 */
	protected abstract Optional<T> convertInternal(@Nonnull Object value);

	@Override
	public String getName() {
		return config.getContextDataItemName();
	}

	/**
	 * Run all validators and merge the results to a ValidationResult for this item.
	 *
	 * @param value The value for which to run the validation.
	 * @return A ValidationResult for the value checked by this definitions validators.
	 */
	private ValidationResult validateValue(T value) {
		var validationResult = ValidationResult.valid();
		// Every validator runs even after one fails, so all errors end up in one merged result.
		validators.forEach(validator -> {
			ValidationResult itemValidationResult = validator.validate(value);
			validationResult.mergeWith(itemValidationResult);
		});
		// The item name is set as field name only on invalid results.
		return validationResult.isValid() ?
				validationResult :
				ValidationResultFieldNameHelper.setFieldName(validationResult, config.getContextDataItemName());
	}

	/**
	 * Get all ValidationInfos from all validators of this definition.
	 *
	 * @return The ValidationInfos of all the validators of this definition.
	 */
	protected final List<ValidationInfo> getAllValidationInfos() {
		// Infos keep validator order. A validator without info adds nothing.
		return validators.stream()
				.flatMap(x -> x.getInfo().stream())
				.collect(Collectors.toList());
	}

	@Override
	public Optional<T> getValueFromUser(User user) {
		// The stored value is cast without a check, so a value of another type under this name
		// fails only where it is used.
		return user.getContextData().find(config.getContextDataItemName())
				.map(item -> (T) item.getValue());
	}

	@Override
	public void setValueOnUser(@Nonnull T value, User user) {
		// Builds one-item context data under the item name and merges it with the user's existing
		// data before setting it back.
		ContextData additionalContextData = new ContextDataImpl(Set.of(
				new ContextDataItemImpl(config.getContextDataItemName(), value)));
		user.setContextData(user.getContextData().mergeWith(additionalContextData));
	}

	@Override
	public void clearValueOnUser(User user) {
		// Removes every item whose key equals the item name and keeps all others.
		ContextData newContextData = user.getContextData()
				.filter(data -> !data.getKey().equals(config.getContextDataItemName()));
		user.setContextData(newContextData);
	}

	@Override
	public String getFieldName() {
		return config.getContextDataItemName();
	}

	@Override
	public Optional<String> getInputPurpose() {
		return config.getInputPurpose();
	}

}
