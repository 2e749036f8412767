/*
 * Holds a partial update for Cronto activation codes, where each field starts as `none` or
 * `noArray` so a property left out of the JSON can be told apart from one that was sent. Jackson
 * builds instances through the nested JSON builder. That builder wraps each received property with
 * `OptionalValue.of` or `OptionalArray.of` and passes it to a Lombok builder seeded from the
 * defaults, so unnamed properties keep their absent state. On output, `NON_EMPTY` drops empty
 * values.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import com.taldezo.iam.base.infrastructure.validation.NotNullOptionalValue;
import com.taldezo.iam.base.misc.data.OptionalArray;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Data for patching Cronto activation codes.
 */
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@JsonTypeName(CrontoActivationCodePatchData.CRONTO_ACTIVATION_CODE_PATCH_TYPE)
@JsonDeserialize(builder = CrontoActivationCodePatchData.CrontoLetterPatchDataJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Schema(ref = "#/components/schemas/CrontoActivationCodePatchDataOverride")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public final class CrontoActivationCodePatchData {
    public static final String CRONTO_ACTIVATION_CODE_PATCH_TYPE = "user.token.cronto.activation-code.patch";

    @Schema(description = "The validity start date of this message.")
    OptionalValue<Date> validFrom = OptionalValue.none();
    @Schema(description = "The validity end date of this message.")
    OptionalValue<Date> validTo = OptionalValue.none();
    @NotNullOptionalValue
    @Schema(description = "The allowed number of activations with this letter.")
    OptionalValue<Integer> allowedNumberOfActivations = OptionalValue.none();
    @NotNullOptionalValue
    @Schema(description = "An array of allowed platform type identifiers.")
    OptionalArray<String> allowedPlatforms = OptionalArray.noArray();
    @NotNullOptionalValue
    @Schema(description = "An array of printing options.")
    OptionalArray<String> printingOptions = OptionalArray.noArray();

    // Starts from the defaults, so fields that are never set stay absent
    public static CrontoActivationCodePatchDataBuilder builder() {
        // A plain Lombok builder would leave unset fields null, because the field initializers
        // carry no `@Builder.Default`; `toBuilder` on a fresh instance copies those initializers
        // instead.
        return new CrontoActivationCodePatchData().toBuilder();
    }

    /**
     * An empty prefix makes Jackson match a JSON property such as `validFrom` to the method of the
     * same name rather than `withValidFrom`.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class CrontoLetterPatchDataJsonBuilder {
        /**
         * Seeded through `builder()`, so every property Jackson never calls keeps its `none` or
         * `noArray` default.
         */
        private final CrontoActivationCodePatchDataBuilder builder = CrontoActivationCodePatchData.builder();

        public CrontoLetterPatchDataJsonBuilder validFrom(Date validFrom) {
            // Jackson calls this only when the property appears in the JSON, so the wrapped value
            // marks the field as supplied; the other setters below follow the same pattern.
            builder.validFrom(OptionalValue.of(validFrom));
            return this;
        }

        public CrontoLetterPatchDataJsonBuilder validTo(Date validTo) {
            builder.validTo(OptionalValue.of(validTo));
            return this;
        }

        public CrontoLetterPatchDataJsonBuilder allowedNumberOfActivations(Integer allowedNumberOfActivations) {
            builder.allowedNumberOfActivations(OptionalValue.of(allowedNumberOfActivations));
            return this;
        }

        public CrontoLetterPatchDataJsonBuilder allowedPlatforms(String[] allowedPlatforms) {
            builder.allowedPlatforms(OptionalArray.of(allowedPlatforms));
            return this;
        }

        public CrontoLetterPatchDataJsonBuilder printingOptions(String[] printingOptions) {
            builder.printingOptions(OptionalArray.of(printingOptions));
            return this;
        }

        public CrontoActivationCodePatchData build() {
            return builder.build();
        }

        public static CrontoLetterPatchDataJsonBuilder get() {
            return new CrontoLetterPatchDataJsonBuilder();
        }
    }
}
