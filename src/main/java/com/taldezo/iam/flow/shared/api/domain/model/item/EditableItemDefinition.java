package com.taldezo.iam.flow.shared.api.domain.model.item;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;

import java.util.Optional;

/**
 * Interface which the definitions of all editable self-service items have to implement.
 *
 * @param <T>
 *         Type of the item.
 *
 */
public interface EditableItemDefinition<T> {
    /**
     * All rules / business logic for updating this field must be implemented here.
     *
     * @param newValue
     *         new value to be validated.
     *
     * @return the {@link ValidationResult} result of the validation.
     */
    ValidationResult validate(Optional<T> newValue);

    /**
     * Gets the (internal) field name of this info.
     *
     * @return the field name.
     */
    String getFieldName();

    /**
     * Gets details regarding this field.
     *
     * The implementation will return default values which you might override.
     *
     * @return The details for this item.
     * @deprecated use {@link #getItemInfo(Optional)} instead.
     */
    @Deprecated
    default UserDataItemInfo<T> getItemInfo() {
        // Passes no current value, so implementations that override only the one-argument variant
        // still serve callers of this one.
        return getItemInfo(Optional.empty());
    }

    /**
     * Gets details regarding this field.
     *
     * The implementation will return default values which you might override.
     *
     * @param currentValue
     *         the current value of the attribute.
     * @return The details for this item.
     */
    default UserDataItemInfo<T> getItemInfo(Optional<T> currentValue) {
        // Ignores currentValue. The default info carries only the field name, with the type,
        // required flag and value empty and both lists empty.
        return UserDataItemInfoFactory.createDefaultUserDataInformation(getFieldName());
    }

}
