package com.taldezo.iam.plugin.configeditor.field;

import java.util.Objects;

import lombok.Value;

/**
 * A wrapper for null selection values.
 */
@Value
final class NullSelectionItemWrapper {
    private final Object value;

    @Override
    public String toString() {
        // A wrapped null prints as the text "null".
        return Objects.toString(value);
    }
}
