/*
 * Describes a partial update of a plan usage in the same way as the technical-client update: name
 * is an OptionalString and rateLimit an OptionalValue<Integer>, and both start as none from the
 * private constructor. Jackson deserializes through the nested JSON builder, whose setters wrap
 * each key present in the body with of. As a result, the object tells a field left untouched apart
 * from one sent explicitly. The OptionalString and OptionalValue constraint annotations take the
 * place of the plain @Size, @Pattern and @Min used on the create request.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import com.taldezo.iam.base.infrastructure.validation.MinOptionalValue;
import com.taldezo.iam.base.infrastructure.validation.NotNullOptionalValue;
import com.taldezo.iam.base.infrastructure.validation.PatternOptionalString;
import com.taldezo.iam.base.infrastructure.validation.SizeOptionalString;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.data.OptionalValue;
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
@JsonTypeName("plan-usage")
@Builder(toBuilder = true)
@JsonDeserialize(builder = PlanUsageUpdateRequest.PlanUsageUpdateRequestJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class PlanUsageUpdateRequest {

    /**
     * Uses the same length bounds and character class as the create request's name, written with
     * the OptionalString constraint variants.
     */
    @SizeOptionalString(min = 1, max = 100)
    @NotNullOptionalValue
    @PatternOptionalString(regexp = "[A-Za-z0-9_-]+")
    @Schema(
            type = "string",
            nullable = true,
            minLength = 1,
            maxLength = 100,
            description = "Name of the Plan-Usage. " +
                    "The name must be unique within the subscription and must be between 1 and 100 characters. " +
                    "Valid characters are [A-Za-z0-9_-].")
    private OptionalString name;

    /**
     * Equals the JSON property name of the name field and matches the constant on the create
     * request.
     */
    public static final String NAME_FIELD = "name";

    @MinOptionalValue(0)
    @Schema(nullable = true, type = "integer", description = "Rate limit of the Plan-Usage (requests / second).")
    private OptionalValue<Integer> rateLimit;

    private PlanUsageUpdateRequest() {
        name = OptionalString.none();
        rateLimit = OptionalValue.none();
    }

    /**
     * Lombok's builder would leave name and rateLimit null, so starting from the all-none instance
     * through toBuilder keeps both fields none unless they are set.
     */
    public static PlanUsageUpdateRequestBuilder builder() {
        return new PlanUsageUpdateRequest().toBuilder();
    }

    /**
     * Builder used for JSON deserialization.
     * It starts from a builder whose fields are all unset ({@code none()}), so a field missing in the request body
     * stays unset, while a field present in the request body (even with a null value) is wrapped with {@code of}.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class PlanUsageUpdateRequestJsonBuilder {

        /**
         * Resolves to the outer static builder(), so the wrapped builder begins from the all-none
         * state rather than from null fields.
         */
        private final PlanUsageUpdateRequestBuilder builder = builder();

        public PlanUsageUpdateRequestJsonBuilder name(String name) {
            builder.name(OptionalString.of(name));
            return this;
        }

        /**
         * Jackson calls this only when rateLimit appears in the body: {"rateLimit": 5} gives
         * of(5), while omitting the key keeps none.
         */
        public PlanUsageUpdateRequestJsonBuilder rateLimit(Integer rateLimit) {
            builder.rateLimit(OptionalValue.of(rateLimit));
            return this;
        }

        public PlanUsageUpdateRequest build() {
            return builder.build();
        }

        public static PlanUsageUpdateRequestJsonBuilder get() {
            return new PlanUsageUpdateRequestJsonBuilder();
        }

    }

}
