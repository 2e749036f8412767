/*
 * Immutable value holding a label, a property key and a hideIfEmpty flag, built through the
 * generated builder, which throws on a null label or property; equality compares all three fields.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder(builderClassName = "StringValueGenericTokenUiElementBuilder")
public final class StringValueGenericTokenUiElement implements GenericTokenUiElement {

    @Getter
    @NonNull
    private final String label;

    @Getter
    @NonNull
    private final String property;

    @Getter
    private final boolean hideIfEmpty;
}
