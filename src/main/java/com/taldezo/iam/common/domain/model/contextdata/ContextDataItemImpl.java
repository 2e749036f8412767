/*
 * A context data item that holds a key, a value, visibility and editability flags and an optional
 * validator for its value. Identity is by key and value only, which lets a set of items keep a
 * single item per key and value.
 */
package com.taldezo.iam.common.domain.model.contextdata;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import java.util.Objects;
import java.util.Optional;

/**
 * Internal {@link ContextDataItem} implementation.
 *
 * @param <T> the type of the value of the item
 */
@Builder
@Getter
@ToString
public final class ContextDataItemImpl<T> implements ContextDataItem<T> {

    private final String key;
    private final T value;
    private final boolean visible;
    private final boolean editable;
    private final Optional<ContextDataItemValidator<T>> itemValidator;

    /**
     * Defaults to a visible, editable item with no validator.
     */
    public ContextDataItemImpl(String key, T value) {
        this(key, value, true, true, Optional.empty());
    }

    public ContextDataItemImpl(String key, T value, boolean visible, boolean editable,
            Optional<ContextDataItemValidator<T>> itemValidator) {
        this.key = key;
        this.visible = visible;
        this.editable = editable;
        this.value = value;
        this.itemValidator = itemValidator;
    }

    /**
     * Without a validator every value is valid; otherwise the validator gets this value and, if
     * present, the previous item's value.
     */
    @Override
    public ValidationResult validate(Optional<ContextDataItem<T>> previousItem) {
        if (itemValidator.isPresent()) {
            return itemValidator.get().validate(value, previousItem.map(ContextDataItem::getValue));
        }
        return ValidationResult.valid();
    }

    /**
     * Key only, so items sharing a key land in the same bucket.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Flags and validator are ignored; any ContextDataItem with the same key and value is equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ContextDataItem<?>) {
            ContextDataItem<?> other = (ContextDataItem<?>) obj;
            return Objects.equals(key, other.getKey()) && Objects.equals(value, other.getValue());
        }
        return false;
    }

}
