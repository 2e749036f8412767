package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Value;

/**
 * Object containing additional information about an option in a list of infrastructure-bound objects presented to
 * the human user.
 */
@Value
@JsonTypeName(SelectionOptionData.SELECTION_OPTION_TYPE)
public class SelectionOptionData {

    /**
     * lastSelected uses NON_DEFAULT, so both null and false are left out of the JSON. Clients must
     * read an absent flag as false.
     */
    public static final String SELECTION_OPTION_TYPE = "authentication.selection.option";

    /** Flag indicating whether this selection was last selected. This flag is only sent if true. */
    @Nullable
    @Schema(description = "Flag indicating whether this selection was last selected. This flag is only sent if true.")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    Boolean lastSelected;

}
