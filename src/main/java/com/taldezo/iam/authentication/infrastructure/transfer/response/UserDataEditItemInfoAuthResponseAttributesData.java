package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Value;

/**
 * Information about an item for which data edit on the client is required.
 */
@Value
@JsonTypeName(UserDataEditItemInfoAuthResponseAttributesData.USER_DATA_EDIT_ITEM_AUTH_INFO_TYPE)
public class UserDataEditItemInfoAuthResponseAttributesData {

    /**
     * The configured context-data name serves as the JSON:API id, so each item is keyed by that
     * name rather than by a field.
     */
    public static final String JSON_API_ID_DESCRIPTION = "The configured context-data name";
    /**
     * All attributes except the type name may be null. required and itemType can be null for
     * custom data items. currentValue is an Object, so its JSON shape follows its runtime type;
     * the oneOf list only documents the shapes clients may see.
     */
    public static final String USER_DATA_EDIT_ITEM_AUTH_INFO_TYPE = "authentication.data-edit-item-info";

    /** Current value of this item in the data edit step. If this item was not edited, the value returned corresponds to the persisted value. Maybe absent if no value is defined or is not yet available. */
    @Nullable
    @Schema(oneOf = {Object.class, String.class, Number.class, Boolean.class, Long.class}, description = "Current value of this item in the data edit step. If this item was not edited, the value returned corresponds to the persisted value. Maybe absent if no value is defined or is not yet available.")
    Object currentValue;

    /** Whether a value for the item has to be edit in the current data edit step. May be absent for custom data items. */
    @Nullable
    @Schema(description = "Whether a value for the item has to be edit in the current data edit step. May be absent for custom data items.")
    Boolean required;

    /** The type of the item. May be absent for custom data items. */
    @Nullable
    @Schema(description = "The type of the item. May be absent for custom data items.")
    String itemType;

    /** The input purpose to be rendered in the HTML attribute "autocomplete". */
    @Nullable
    @Schema(description = "The input purpose to be rendered in the HTML attribute \"autocomplete\".")
    String inputPurpose;

    /** Known additional validations that will be performed on the item. May be absent. Further validations may apply. */
    @ArraySchema(arraySchema = @Schema(description = "Known additional validations that will be performed on the item. May be absent. Further validations may apply."))
    @Nullable
    List<UserDataItemValidationAuthData> additionalValidations;

    /** The optional list of allowed values the user can choose from. */
    @ArraySchema(arraySchema = @Schema(description = "The optional list of allowed values the user can choose from."))
    @Nullable
    List<String> allowedValues;

}
