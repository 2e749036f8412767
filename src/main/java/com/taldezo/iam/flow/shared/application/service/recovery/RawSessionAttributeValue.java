/*
 * Immutable key/value pair with fluent key() and value() accessors from Lombok. Its private
 * constructor leaves rawSessionAttributeValue as the only way to build one, and that returns empty
 * unless both key and value are present.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

import java.util.Optional;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
class RawSessionAttributeValue {

    static Optional<RawSessionAttributeValue> rawSessionAttributeValue(final Optional<String> key,
                                                                       final Optional<String> value) {
        if (key.isPresent() && value.isPresent()) {
            return Optional.of(new RawSessionAttributeValue(key.get(), value.get()));
        }
        return Optional.empty();
    }

    String key;
    String value;
}
