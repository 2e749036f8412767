/*
 * Carries a text message and its message kind for a generic UI response, tagged text-message
 * through getType.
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
public final class GenericUiTextMessageElementData implements GenericUiElementData {

    private static final String TYPE = "text-message";

    /**
     * NotNull is checked only when Bean Validation runs, and the builder itself accepts null.
     */
    @NotNull
    private String message;

    @NotNull
    private String messageType;

    @Override
    public String getType() {
        return TYPE;
    }
}
