/*
 * Describes a date or date-time input field for a generic UI response, built through the Lombok
 * builder, and getType always reports the fixed tag date-input whatever dateOnly holds.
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
public final class GenericUiDateTimeInputElementData implements GenericUiElementData {

    private static final String TYPE = "date-input";

    @NotNull
    private String label;

    @NotNull
    private String property;

    private String placeholder;

    /**
     * The builder leaves any unset flag false, so an element is optional and editable unless told
     * otherwise.
     */
    private boolean required;

    private boolean dateOnly;

    private boolean readOnly;

    private boolean hideIfEmpty;

    @Override
    public String getType() {
        return TYPE;
    }
}
