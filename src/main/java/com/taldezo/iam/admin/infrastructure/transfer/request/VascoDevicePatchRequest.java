/*
 * Holds a partial update of a device's validity window, with each date wrapped in an OptionalValue
 * that stays none unless the client sent it. Jackson builds instances through the nested JSON
 * builder and calls its methods only for properties present in the payload. Each call wraps the
 * value and passes it to the Lombok builder from builder(), which starts with every field set to
 * none. Later code can therefore tell an omitted date from one that was sent.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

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
 * Device attributes to update.
 */
@Data
@AllArgsConstructor
@Builder(toBuilder = true)
@JsonTypeName(VascoDevicePatchRequest.VASCO_DEVICE_PATCH_TYPE)
@JsonDeserialize(builder = VascoDevicePatchRequest.VascoDevicePatchDataJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class VascoDevicePatchRequest {
    /**
     * The type of the vasco device attributes (in JSON API).
     */
    public static final String VASCO_DEVICE_PATCH_TYPE = "token.vasco.device.patch";

    /**
     * The validity start date of this device.
     */
    @Schema(nullable = true, type = "string", description = "The validity start date of this device.")
    private OptionalValue<Date> validFrom;

    /**
     * The validity end date of this device.
     */
    @Schema(nullable = true, type = "string", description = "The validity end date of this device.")
    private OptionalValue<Date> validTo;

    /**
     * Sets both fields to none so that builder() can copy that state through toBuilder(). Without
     * it, a field never set on a builder would end up null instead of none.
     */
    private VascoDevicePatchRequest() {
        validFrom = OptionalValue.none();
        validTo = OptionalValue.none();
    }

    /**
     * Creates a builder whose attributes all start out as none.
     */
    public static VascoDevicePatchRequestBuilder builder() {
        // Because the builder starts from toBuilder() of a fresh instance, a builder that sets
        // only validTo still yields validFrom as none rather than null.
        return new VascoDevicePatchRequest().toBuilder();
    }

    /**
     * A Builder implementation that is deserialized by Json Deserialization.
     */
    @NoArgsConstructor
    @JsonPOJOBuilder(withPrefix = "")
    public static class VascoDevicePatchDataJsonBuilder {
        /**
         * Each JSON builder owns one Lombok builder, so the values from all properties in one
         * payload collect there until build() is called.
         */
        private final VascoDevicePatchRequestBuilder builder = VascoDevicePatchRequest.builder();

        public VascoDevicePatchDataJsonBuilder validFrom(Date validFrom) {
            this.builder.validFrom(OptionalValue.of(validFrom));
            return this;
        }

        public VascoDevicePatchDataJsonBuilder validTo(Date validTo) {
            this.builder.validTo(OptionalValue.of(validTo));
            return this;
        }

        public VascoDevicePatchRequest build() {
            return this.builder.build();
        }

        public static VascoDevicePatchRequest.VascoDevicePatchDataJsonBuilder get() {
            return new VascoDevicePatchRequest.VascoDevicePatchDataJsonBuilder();
        }
    }
}
