/*
 * Lists the five display styles a message element can take.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

/**
 * How a text message element is displayed.
 */
public enum MessageUiElementType {
    PARAGRAPH,
    HEADER,
    INFO,
    WARNING,
    ERROR
}
