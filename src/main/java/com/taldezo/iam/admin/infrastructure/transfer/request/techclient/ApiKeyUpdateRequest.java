/*
 * Holds a partial update of an API key's description and validity dates, each wrapped so that an
 * attribute the client omitted stays none rather than null. Jackson deserializes through
 * ApiKeyUpdateRequestJsonBuilder and calls it only for properties present in the JSON. Each call
 * wraps the raw value with of() and hands it to a Lombok builder that starts from an all-none
 * instance. build() then produces the request.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import com.taldezo.iam.base.infrastructure.validation.SizeOptionalString;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * API Key update request.
 */
@Data
@AllArgsConstructor
@Builder(toBuilder = true)
@JsonTypeName("api-key")
@JsonDeserialize(builder = ApiKeyUpdateRequest.ApiKeyUpdateRequestJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class ApiKeyUpdateRequest {
    /**
     * Optional description of the API key. Must not exceed 100 characters.
     */
    @SizeOptionalString(min = 1, max = 100)
    @Schema(
            type = "string",
            nullable = true,
            minLength = 1,
            maxLength = 100,
            description = "Description of the API key. If present, must be between 1 and 100 characters.")
    private OptionalString description;

    /**
     * The validity start date.
     */
    @Schema(nullable = true, type = "string", description = "The validity start date.")
    private OptionalValue<Date> validFrom;

    /**
     * The validity end date.
     */
    @Schema(nullable = true, type = "string", description = "The validity end date.")
    private OptionalValue<Date> validTo;

    /**
     * This all-none state is what builder() copies through toBuilder(). Without it, the all-args
     * constructor used by build() would receive null for any attribute that was never set.
     */
    private ApiKeyUpdateRequest() {
        description = OptionalString.none();
        validFrom = OptionalValue.none();
        validTo = OptionalValue.none();
    }

    /**
     * Creates a builder whose attributes all start out as none.
     */
    public static ApiKeyUpdateRequestBuilder builder() {
        return new ApiKeyUpdateRequest().toBuilder();
    }

    /**
     * A Builder implementation that works with the Json Deserialization.
     */
    @NoArgsConstructor
    @JsonPOJOBuilder(withPrefix = "")
    public static class ApiKeyUpdateRequestJsonBuilder {
        /**
         * Each JSON builder owns one Lombok builder, so values from earlier properties build up
         * until build() is called.
         */
        private final ApiKeyUpdateRequestBuilder builder = ApiKeyUpdateRequest.builder();

        /**
         * Takes the raw JSON value; a payload such as {"description":"x"} leaves validFrom and
         * validTo as none.
         */
        public ApiKeyUpdateRequestJsonBuilder description(String description) {
            this.builder.description(OptionalString.of(description));
            return this;
        }

        public ApiKeyUpdateRequestJsonBuilder validFrom(Date validFrom) {
            this.builder.validFrom(OptionalValue.of(validFrom));
            return this;
        }

        public ApiKeyUpdateRequestJsonBuilder validTo(Date validTo) {
            this.builder.validTo(OptionalValue.of(validTo));
            return this;
        }

        public ApiKeyUpdateRequest build() {
            return this.builder.build();
        }

        /**
         * Static factory that returns a new, empty JSON builder, the same as calling the no-arg
         * constructor.
         */
        public static ApiKeyUpdateRequestJsonBuilder get() {
            return new ApiKeyUpdateRequestJsonBuilder();
        }
    }
}
