package com.taldezo.iam.base.api.domain.model.user;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * ID of a user account, returned by user store during authentication.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UserId {

    String value;

    /**
     * Construct a {@link UserId} with a concrete user ID value.
     *
     * @param id user ID value, must not be {@code null}
     *
     * @return user ID object with the specified value
     */
    public static UserId userId(String id) {
        // Rejecting null here lets hasValue and toString dereference value without checks.
        Objects.requireNonNull(id);
        return new UserId(id);
    }

    /**
     * Check if the object value equals the specified string.
     *
     * @param value the string to compare with
     * @return true if the value equals the specified string
     */
    public boolean hasValue(String value) {
        // Exact, case-sensitive comparison. A null argument yields false.
        return this.value.equals(value);
    }

    /**
     * Replaces Lombok's generated toString, so the raw ID is returned.
     */
    @Override
    public String toString() {
        return value;
    }
}
