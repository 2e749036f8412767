/*
 * Common contract letting each UI element report its fixed type tag.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic;

public interface GenericUiElementData {
    String getType();
}
