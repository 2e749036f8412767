/*
 * Immutable mTAN registration token payload with a required number part and an optional label
 * part, each a Lombok @Value class with its own all-arguments constructor and getters. The
 * @NotNull marks take effect only when a Bean Validation validator checks the object, and
 * @Nullable only documents that null is allowed.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(AuthenticationMtanRegistrationTokenInformationData.USER_EDIT_ITEM_AUTH_INFO_TYPE)
public class AuthenticationMtanRegistrationTokenInformationData {

    public static final String USER_EDIT_ITEM_AUTH_INFO_TYPE = "authentication.mtan.token.information";

    @NotNull
    @Schema(description = "Number information.")
    AuthenticationMtanRegistrationTokenNumberData number;

    @Nullable
    @Schema(description = "Label information.")
    AuthenticationMtanRegistrationTokenLabelData label;

    @Value
    public static class AuthenticationMtanRegistrationTokenNumberData {

        @Nullable
        @Schema(description = "The current value of the number.")
        String currentValue;

    }

    @Value
    public static class AuthenticationMtanRegistrationTokenLabelData {

        @Schema(description = "The current value of the label.")
        String currentValue;

        @NotNull
        @Schema(description = "Whether label is required.")
        boolean required;

    }

}
