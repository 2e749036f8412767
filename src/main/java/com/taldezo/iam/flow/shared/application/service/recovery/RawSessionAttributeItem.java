/*
 * Immutable key/value pair for one raw session attribute, built only through the static factories
 * because the constructor is private. Lombok generates fluent key() and value() accessors plus
 * equals, hashCode and toString.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import com.google.common.annotations.VisibleForTesting;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

import java.util.Optional;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
class RawSessionAttributeItem {

    /**
     * Yields an item only when both parts are present; if either is empty, the result is empty.
     */
    static Optional<RawSessionAttributeItem> rawSessionAttributeItem(final Optional<String> key,
                                                                     final Optional<String> value) {
        if (key.isPresent() && value.isPresent()) {
            return Optional.of(new RawSessionAttributeItem(key.get(), value.get()));
        }
        return Optional.empty();
    }

    @VisibleForTesting
    static RawSessionAttributeItem rawSessionAttributeItem(final String key, final String value) {
        return new RawSessionAttributeItem(key, value);
    }

    String key;
    String value;
}
