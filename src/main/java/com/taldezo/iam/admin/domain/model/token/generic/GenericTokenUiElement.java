package com.taldezo.iam.admin.domain.model.token.generic;

/**
 * One element of the UI of a generic token, e.g. an input field or a text.
 */
public interface GenericTokenUiElement {
}
