/*
 * Describes a partial update of a technical client in which each field is an OptionalString that
 * is either unset or wraps the value sent, including an explicit null. Jackson deserializes
 * through the nested JSON builder, which calls builder() and so starts from the all-none state
 * made by the private constructor. Each setter Jackson invokes marks that field as present. Code
 * that creates instances directly should also go through builder(), so that fields it does not
 * touch stay none.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import com.taldezo.iam.base.infrastructure.validation.NotNullOptionalValue;
import com.taldezo.iam.base.infrastructure.validation.SizeOptionalString;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@JsonTypeName("tech-client")
@Builder(toBuilder = true)
@JsonDeserialize(builder = PlainTechClientUpdateRequest.PlainTechClientUpdateRequestJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class PlainTechClientUpdateRequest {

    @SizeOptionalString(min = 1, max = 100)
    @NotNullOptionalValue
    @Schema(
            type = "string",
            nullable = true,
            minLength = 1,
            maxLength = 100,
            description = "Human-readable name of the client. The name does not have to be unique and must be between 1 "
                    + "and 100 characters.")
    private OptionalString displayName;

    @SizeOptionalString(min = 1, max = 100)
    @Schema(
            type = "string",
            nullable = true,
            minLength = 1,
            maxLength = 100,
            description = "Description of the technical client. If present, must be between 1 and 100 characters.")
    private OptionalString description;

    @SizeOptionalString(min = 1, max = 100)
    @Schema(
            type = "string",
            nullable = true,
            minLength = 1,
            maxLength = 100,
            description = "Label of the technical client. If present, must be between 1 and 100 characters.")
    private OptionalString label;

    /**
     * Seeds every field with none(), because Lombok's builder on its own would leave unset fields
     * null; builder() copies this state through toBuilder.
     */
    private PlainTechClientUpdateRequest() {
        displayName = OptionalString.none();
        description = OptionalString.none();
        label = OptionalString.none();
    }

    /**
     * Replaces Lombok's generated builder() so each builder starts as a copy of the all-none
     * instance; for example, builder().label("x").build() leaves displayName and description as
     * none.
     */
    public static PlainTechClientUpdateRequestBuilder builder() {
        return new PlainTechClientUpdateRequest().toBuilder();
    }

    /**
     * Builder used for JSON deserialization.
     * It starts from a builder whose fields are all {@link OptionalString#none()}, so a field missing in the request
     * body stays unset, while a field present in the request body (even with a null value) is wrapped with
     * {@link OptionalString#of}.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class PlainTechClientUpdateRequestJsonBuilder {

        /**
         * Created from builder() for each JSON builder instance, so every deserialization starts
         * with all three fields set to none.
         */
        private final PlainTechClientUpdateRequest.PlainTechClientUpdateRequestBuilder builder =
                PlainTechClientUpdateRequest.builder();

        /**
         * Because withPrefix is empty, Jackson matches this method to the displayName property and
         * calls it only when that key appears in the body, which is what turns none into of.
         */
        public PlainTechClientUpdateRequestJsonBuilder displayName(String displayName) {
            builder.displayName(OptionalString.of(displayName));
            return this;
        }

        public PlainTechClientUpdateRequestJsonBuilder description(String description) {
            builder.description(OptionalString.of(description));
            return this;
        }

        public PlainTechClientUpdateRequestJsonBuilder label(String label) {
            builder.label(OptionalString.of(label));
            return this;
        }

        public PlainTechClientUpdateRequest build() {
            return builder.build();
        }

        public static PlainTechClientUpdateRequestJsonBuilder get() {
            return new PlainTechClientUpdateRequestJsonBuilder();
        }

    }

}
