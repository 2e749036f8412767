/*
 * Immutable input field description built through its builder. Lombok rejects a null label or
 * property. The validation Pattern is handed out as its source text.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import java.util.regex.Pattern;

/**
 * A generic token UI input element that represents a string value.
 */
@Value
@Builder
public class StringInputGenericTokenUiElement implements GenericTokenUiElement {

    @NonNull
    String label;
    @NonNull
    String property;
    /**
     * Null when no placeholder is configured.
     */
    String placeholder;
    boolean readOnly;
    boolean required;
    boolean hideIfEmpty;
    /**
     * Null when the value is not validated.
     */
    Pattern validation;

    /**
     * The pattern's text, as the UI receives it.
     */
    public String getValidation() {
        // Example: a Pattern compiled from \d{6} is returned as the string \d{6}.
        return validation == null ? null : validation.pattern();
    }
}
