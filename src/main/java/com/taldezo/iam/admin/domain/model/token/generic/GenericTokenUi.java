/*
 * Immutable description of a generic token's editing UI: an ordered list of elements, one flag per
 * button or section, the enabled attribute and a count limit. toBuilder lets callers copy an
 * instance and change only some of its values.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

import lombok.Builder;
import lombok.Value;

import java.util.List;

/**
 * The UI of a generic token controller: its elements and which buttons the administrator gets.
 */
@Value
@Builder(toBuilder = true)
public class GenericTokenUi {

    List<GenericTokenUiElement> uiElements;
    boolean showAddButton;
    boolean showSaveButton;
    boolean showDeleteButton;
    boolean showEnableButton;
    boolean showDisableButton;
    boolean showActivationOrder;
    boolean showOrderActivationButton;
    boolean showCancelActivationButton;
    /**
     * The token attribute that tells whether a token is enabled; null if the repository has none.
     */
    String enabledProperty;
    /**
     * The most tokens of this type a user may have.
     */
    int maxTokenCount;
}
