package com.taldezo.iam.common.api.domain.model.contextdata;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import java.util.Optional;

/**
 * Logical representation of an item in context data.
 *
 */
public interface ContextDataItem<T> {

    /**
     * Returns the key of this item.
     *
     * @return Returns the key of this item.
     */
    String getKey();

    /**
     * Returns the value of this item.
     *
     * @return Returns the value of this item.
     */
    T getValue();

    /**
     * Returns true if this item is visible, else false.
     *
     * @return true if this item is visible, else false.
     */
    boolean isVisible();

    /**
     * Returns true if this item is editable, else false.
     *
     * @return true if this item is editable, else false.
     */
    boolean isEditable();

    /**
     * Validates the item in its present context (via previous item).
     *
     * @param previousItem
     *            the previous item.
     * @return Returns a validation result.
     */
    ValidationResult validate(Optional<ContextDataItem<T>> previousItem);

}
