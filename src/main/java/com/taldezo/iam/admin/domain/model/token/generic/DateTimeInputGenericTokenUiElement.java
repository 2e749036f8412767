package com.taldezo.iam.admin.domain.model.token.generic;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A generic token UI input element that represents a datetime value.
 */
@Value
@Builder
public class DateTimeInputGenericTokenUiElement implements GenericTokenUiElement {

    @NonNull
    String label;
    @NonNull
    String property;
    /**
     * Only placeholder may stay null; a null label or property fails when the builder builds.
     */
    @Nullable
    String placeholder;
    boolean required;
    boolean dateOnly;
    boolean readOnly;
    boolean hideIfEmpty;
}
