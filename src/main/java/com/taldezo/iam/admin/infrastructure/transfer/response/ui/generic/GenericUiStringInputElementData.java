/*
 * Holds the settings of a free-text input field for a generic UI response, built through the
 * Lombok builder, with getType returning the constant string-input.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic;

import jakarta.validation.constraints.NotNull;
import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class GenericUiStringInputElementData implements GenericUiElementData {

    private static final String TYPE = "string-input";

    @NotNull
    private String label;

    @NotNull
    private String property;

    private String placeholder;

    private boolean required;

    private boolean readOnly;

    private boolean hideIfEmpty;

    /**
     * Optional, so it stays null when the builder never sets it.
     */
    private String validation;

    @Override
    public String getType() {
        return TYPE;
    }
}
