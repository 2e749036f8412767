package com.taldezo.iam.flow.shared.api.domain.model.item;

import com.taldezo.iam.common.api.domain.model.user.User;

import jakarta.annotation.Nonnull;

import java.util.Optional;

/**
 * Base definition of user data item.
 *
 * @param <T>
 *         Type of the item.
 *
 */
public interface UserDataItemDefinition<T> extends EditableItemDefinition<T> {

    /**
     * Sets the user attribute with the value of the passed parameter.
     *
     * @param value
     *         value to be set.
     * @param user
     *         user to set the value.
     */
    void setValueOnUser(@Nonnull T value, User user);

    /**
     * Clears the value of the user data item.
     *
     * @param user
     *         the user on which the value has to be cleared.
     */
    void clearValueOnUser(User user);

    /**
     * Gets the value from the given user.
     *
     * @param user
     *         the user.
     *
     * @return the value.
     */
    Optional<T> getValueFromUser(User user);

    /**
     * @return the name of the user data item.
     */
    String getName();

    /**
     * @return whether a value is required for this item.
     */
    boolean isRequired();

    /**
     * Converts a raw value into the java type of this item.
     *
     * @param value
     *         the raw value.
     *
     * @return the converted value, or empty if the value cannot be converted.
     */
    Optional<T> convert(@Nonnull Object value);

    /**
     * @return the input purpose of this item, if any.
     */
    Optional<String> getInputPurpose();

}
