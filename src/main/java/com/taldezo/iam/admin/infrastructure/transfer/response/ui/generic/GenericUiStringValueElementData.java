/*
 * Describes a labelled value display, with no placeholder or input flags, for a generic UI
 * response, and getType returns string-value.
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
public final class GenericUiStringValueElementData implements GenericUiElementData {

    /**
     * Being static, this tag is left out of the equals, hashCode and toString that Lombok
     * generates.
     */
    private static final String TYPE = "string-value";

    @NotNull
    private String label;

    @NotNull
    private String property;

    private boolean hideIfEmpty;

    @Override
    public String getType() {
        return TYPE;
    }
}
