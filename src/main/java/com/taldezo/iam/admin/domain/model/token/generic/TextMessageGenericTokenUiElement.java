/*
 * Immutable value pairing a message text with its MessageUiElementType, created through the
 * generated builder, which rejects a null message or type; equals and hashCode cover both fields.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder(builderClassName = "TextMessageGenericTokenUiElementBuilder")
public final class TextMessageGenericTokenUiElement implements GenericTokenUiElement {

    @Getter
    @NonNull
    private final String message;

    @Getter
    @NonNull
    private final MessageUiElementType type;
}
