package com.taldezo.iam.admin.domain.model.token.generic;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A generic token UI input element that represents a boolean value.
 */
@Value
@Builder
public class BooleanInputGenericTokenUiElement implements GenericTokenUiElement {

    /**
     * Lombok rejects a null label or property with a NullPointerException when the builder builds.
     */
    @NonNull
    String label;
    @NonNull
    String property;
    boolean readOnly;
}
