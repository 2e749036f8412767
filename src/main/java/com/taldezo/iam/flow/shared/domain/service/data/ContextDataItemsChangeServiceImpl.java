/*
 * Records and validates a user's edits to context data items. canHandle claims a key when the item
 * set has an item of that name, and handleItemChange then routes it. An empty value becomes a
 * removal and any other value is converted to the item's type; either is validated and, only if
 * valid, written into the shared change description. validateAllData and getItemInfos work out
 * each item's current value by layering that pending change over the user's stored value, so they
 * reflect every edit accepted so far on this instance.
 */
package com.taldezo.iam.flow.shared.domain.service.data;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.domain.model.item.ContextDataItemDefinitionBase;
import com.taldezo.iam.flow.shared.domain.model.step.data.ContextDataItems;
import com.taldezo.iam.flow.shared.domain.model.step.data.UserDataEditChangeDescription;
import com.taldezo.iam.flow.shared.domain.service.user.EditableItemChangeServiceList;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;

public class ContextDataItemsChangeServiceImpl implements EditableItemChangeServiceList {

	private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataItemsChangeServiceImpl.class);

	@NonNull
	private final ContextDataItems contextDataItems;
	@NonNull
	private final UserDataEditChangeDescription change;
	@NonNull
	private final User user;

	@Inject
	@Builder
	public ContextDataItemsChangeServiceImpl(
			@NonNull ContextDataItems contextDataItems,
			@NonNull UserDataEditChangeDescription change,
			@NonNull User user) {

		this.contextDataItems = contextDataItems;
		this.change = change;
		this.user = user;
	}

	@Override
	public boolean canHandle(String key) {
		return contextDataItems.hasItemNamed(key);
	}

	@Override
	public ValidationResult handleItemChange(String key, Optional<Object> value) {
		// Precondition: canHandle(key) must be true; otherwise orElseThrow throws
		// NoSuchElementException instead of returning a validation error.
		ContextDataItemDefinitionBase<?> dataItem = (ContextDataItemDefinitionBase<?>) contextDataItems.findItemWithName(key).orElseThrow();
		return handleChange(dataItem, value);
	}

	private ValidationResult handleChange(ContextDataItemDefinitionBase<?> dataItem, Optional<Object> value) {
		// An empty Optional means the user cleared the field, so it is treated as a deletion
		// rather than a conversion.
		if (value.isEmpty()) {
			return deleteContextDataValue(dataItem);
		}

		return changeContextDataValue(dataItem, value.get());
	}

	private ValidationResult deleteContextDataValue(ContextDataItemDefinitionBase<?> item) {
		// The deletion is checked by validating an empty value, so an item that rejects emptiness
		// refuses removal and the change stays untouched.
		ValidationResult validationResult = item.validate(Optional.empty());
		if (!validationResult.isValid()) {
			LOG.debug("Deleting context-data " + quote(item.getName() + " not valid: " + validationResult.getFailure()));
			return validationResult;
		}

		change.removeValue(item.getName());
		return ValidationResult.valid();
	}

	private <T> ValidationResult changeContextDataValue(ContextDataItemDefinitionBase<T> item, Object value) {

		// An empty result means the raw value's runtime type cannot be turned into T; the client
		// gets WRONG_FORMAT keyed by the item name, and nothing is recorded.
		Optional<T> typedValue = item.convert(value);
		if (typedValue.isEmpty()) {
			LOG.debug(
					"Ignoring context data item with key " + quote(item.getName())
							+ " because it has unexpected type " + value.getClass());
			return ValidationResult.singleError(item.getName(), GenericError.WRONG_FORMAT);
		}

		ValidationResult validationResult = item.validate(typedValue);
		if (!validationResult.isValid()) {
			LOG.debug("Changing context-data " + logSafeQuote(item.getName())
					+ " to " + logSafeQuote(typedValue.get())
					+ " not valid: " + validationResult.getFailure());
			return validationResult;
		}
		// Only a converted and validated value reaches the change description; any failure above
		// returns before this point.
		change.addChange(item.getName(), typedValue.get());
		return ValidationResult.valid();
	}

	@Override
	public ValidationResult validateAllData() {
		// Every definition is validated, not just the ones edited, so a single call reports
		// failures across all items, including untouched invalid stored values.
		ValidationResult validationResult = ValidationResult.valid();
		contextDataItems.getDefinitions().forEach(item -> {
			ValidationResult itemValidationResult = validate(item);
			validationResult.mergeWith(itemValidationResult);
		});
		return validationResult;
	}

	private <T> ValidationResult validate(ContextDataItemDefinitionBase<T> item) {
		Optional<T> currentValue = currentValue(item);
		ValidationResult result = item.validate(currentValue);
		if (!result.isValid()) {
			LOG.debug(
					"Context-data field " + logSafeQuote(item.getName()) + " with current value "
							+ currentValue.map(LogUtil::logSafeQuote).orElse(null) + " is not valid: "
							+ result.getFailure());
		}
		return result;
	}

	/**
	 * Precedence is pending removal, then pending change, then the user's stored value; a removed
	 * item is treated as empty even if the user still has a value.
	 */
	private <T> Optional<T> currentValue(ContextDataItemDefinitionBase<T> item) {
		if (change.getRemovals().contains(item.getName())) {
			return Optional.empty();
		}
		if (change.getChanges().containsKey(item.getName())) {
			// The stored change is converted again to T; a null entry or a failed conversion
			// yields empty, the same as no value.
			return Optional.ofNullable(change.getChanges().get(item.getName()))
					.flatMap(item::convert);
		}
		return item.getValueFromUser(user);
	}

	@Override
	public List<UserDataItemInfo<Object>> getItemInfos() {
		return contextDataItems.getDefinitions().stream()
				.map(this::toUserDataItemInfo)
				.collect(Collectors.toUnmodifiableList());
	}

	private <T> UserDataItemInfo<Object> toUserDataItemInfo(ContextDataItemDefinitionBase<T> item) {
		// Unchecked cast: the item builds info typed to T, which is exposed as Object so that all
		// items fit one list.
		return (UserDataItemInfo<Object>) item.getItemInfo(currentValue(item));
	}

}
