package com.taldezo.iam.common.domain.model.contextdata;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Joiner;

import lombok.AllArgsConstructor;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * requiredItemKeys is kept as passed to the constructor, not copied.
 */
@AllArgsConstructor
public class ContextDataValidator {

    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataValidator.class);

    private Set<String> requiredItemKeys;

    public ValidationResult validate(ContextData previousContextData, ContextData newContextData) {
        // Defaults to also reporting required keys that are missing.
        return validate(previousContextData, newContextData, true);
    }

    /**
     * Validate the passed new context-data. Validation means either to change/add an item does not violate
     * the context-data-entity constraints in terms of data-type, item-optional/mandatory etc.
     *
     * @param detectMissingAttributes if true, check against requiredItemKeys constraints.
     */
    public ValidationResult validate(ContextData previousContextData, ContextData newContextData,
            boolean detectMissingAttributes) {

        // Every check reports into one result, so all errors are collected rather than stopping at
        // the first.
        ValidationResult result = ValidationResult.valid();

        // validate for each new item separately
        for (ContextDataItem<?> item : newContextData.getItems()) {
            // An empty lookup means the item is new, which affects the read-only check and the
            // item validator.
            result.mergeWith(validateItem(previousContextData.find(item.getKey()), item));
        }

        if (detectMissingAttributes) {
            result.mergeWith(getMissingRequiredItems(previousContextData, newContextData));
        }
        return result;
    }

    /**
     * Compare the passed new context-data with the required constraints. If there are additionally required
     * items but missing, return validation error.
     *
     */
    private ValidationResult getMissingRequiredItems(ContextData previousContextData, ContextData newContextData) {

        // A required key is satisfied if it appears in either context. With three required keys
        // and one found in neither context, exactly one REQUIRED error results.
        Set<String> requiredButMissing = requiredItemKeys.stream()
                // remove items which are already stored previously or which are newly set
                .filter(key -> isMissing(key, previousContextData, newContextData)).collect(Collectors.toSet());

        ValidationResult validation = ValidationResult.valid();

        requiredButMissing
                .forEach(key -> validation.mergeWith(ValidationResult.singleError(key, GenericError.REQUIRED)));

        return validation;
    }

    /**
     * A field is considered as missing, if it is NOT in newContextData AND it is NOT in previousContextData.
     *
     */
    private boolean isMissing(String key, ContextData previousContextData, ContextData newContextData) {
        // An item whose value is null still counts as present, because find returns the item and
        // not its value.
        return !newContextData.find(key).isPresent() && !previousContextData.find(key).isPresent();
    }

    /**
     * Validate a single item. Validation means that a previously present item must be editable and that the
     * item's value passes its own validator.
     */
    private <T> ValidationResult validateItem(Optional<ContextDataItem<T>> previousItem, ContextDataItem<T> item) {

        ValidationResult result = ValidationResult.valid();

        // Only changing an existing item counts as read-only. A new non-editable item is accepted,
        // and its value validator still runs.
        if (!item.isEditable() && previousItem.isPresent()) {
            result.mergeWith(ValidationResult.singleError(item.getKey(), GenericError.READ_ONLY));
        }

        // check customized value constraints
        result.mergeWith(item.validate(previousItem));

        // Logs only on failure, at debug level.
        if (!result.isValid()) {
            logContextDataValidationError(item, result);
        }

        return result;
    }

    private void logContextDataValidationError(ContextDataItem<?> item, ValidationResult result) {

        // Joins the error messages; two errors become "first, second".
        String errors = Joiner.on(", ").join(
                result.getErrors().stream().map(ValidatorError::getMessage).collect(Collectors.toList()));

        LOG.debug("Validation of context-data field " + LogUtil.quote(item.getKey()) + " failed: " + errors);
    }

}
