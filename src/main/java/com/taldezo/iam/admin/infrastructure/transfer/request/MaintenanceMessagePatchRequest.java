/*
 * Describes a partial update of a maintenance message, where each field records whether the client
 * sent it at all. Jackson builds instances through the nested JSON builder. That builder starts
 * from builder(), so every field defaults to none(), and only properties present in the JSON are
 * replaced by of(value). Callers can therefore tell an omitted property from one sent as null.
 * Code that creates instances directly should also start from builder() to keep those defaults.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import com.taldezo.iam.base.infrastructure.validation.NotNullOptionalValue;
import com.taldezo.iam.base.misc.data.OptionalBoolean;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.Date;
import java.util.Map;

/**
 * The admin console maintenance message, patch variant.
 */
@Data
@AllArgsConstructor
@Builder(toBuilder = true)
@JsonTypeName(MaintenanceMessagePatchRequest.MAINTENANCE_MESSAGE_PATCH_TYPE)
@JsonDeserialize(builder = MaintenanceMessagePatchRequest.MaintenanceMessagePatchDataJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class MaintenanceMessagePatchRequest {

    /**
     * Type name registered with Jackson, used as the type id when this payload is read or written
     * polymorphically.
     */
    public static final String MAINTENANCE_MESSAGE_PATCH_TYPE = "maintenance-message.patch";

    /**
     * Unlike active, systemAvailable and translations, location carries no not-null value
     * constraint.
     */
    @Nullable
    @Schema(type="string", nullable = true, description = "The location (optional, depending on configuration).")
    private OptionalString location;

    @NotNullOptionalValue
    @Schema(type="boolean", nullable = true, description = "Whether the message is active or not.")
    private OptionalBoolean active;

    @NotNullOptionalValue
    @Schema(type="boolean", nullable = true, description = "Whether the system is available when this message is displayed or not.")
    private OptionalBoolean systemAvailable;

    @Schema(nullable = true, type="string", description = "The validity start date of this message.")
    private OptionalValue<Date> validFrom;

    @Schema(nullable = true, type="string", description = "The validity end date of this message.")
    private OptionalValue<Date> validTo;

    @NotNullOptionalValue
    @Schema(ref = "#/components/schemas/MaintenanceMessagePatchDataTranslationsOverride")
    private OptionalValue<Map<String, String>> translations;

    /**
     * Private, so the builder starts from this state, where every field is none(), meaning not
     * sent; the all-args constructor is the only other way to get an instance.
     */
    private MaintenanceMessagePatchRequest() {
        this.location = OptionalString.none();
        this.active = OptionalBoolean.none();
        this.systemAvailable = OptionalBoolean.none();
        this.validFrom = OptionalValue.none();
        this.validTo = OptionalValue.none();
        this.translations = OptionalValue.none();
    }

    /**
     * Replaces Lombok's generated builder() so builders inherit the none() defaults from a fresh
     * instance through toBuilder; a plain Lombok builder would leave unset fields null.
     */
    public static MaintenanceMessagePatchRequestBuilder builder() {
        return new MaintenanceMessagePatchRequest().toBuilder();
    }

    /**
     * The empty prefix makes Jackson map each JSON property, such as active, to the method with
     * the same name.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class MaintenanceMessagePatchDataJsonBuilder {

        /**
         * Wraps the Lombok builder, because its setters take the optional wrappers while the JSON
         * carries plain values.
         */
        private final MaintenanceMessagePatchRequestBuilder builder;

        public MaintenanceMessagePatchDataJsonBuilder() {
            this.builder = MaintenanceMessagePatchRequest.builder();
        }

        /**
         * Jackson calls this only when the property is present, so for {"location": null} the null
         * is wrapped with of and stays distinct from the none() default.
         */
        public MaintenanceMessagePatchDataJsonBuilder location(String location) {
            this.builder.location(OptionalString.of(location));
            return this;
        }

        public MaintenanceMessagePatchDataJsonBuilder active(Boolean active) {
            this.builder.active(OptionalBoolean.of(active));
            return this;
        }

        public MaintenanceMessagePatchDataJsonBuilder systemAvailable(Boolean systemAvailable) {
            this.builder.systemAvailable(OptionalBoolean.of(systemAvailable));
            return this;
        }

        public MaintenanceMessagePatchDataJsonBuilder validFrom(Date validFrom) {
            this.builder.validFrom(OptionalValue.of(validFrom));
            return this;
        }

        public MaintenanceMessagePatchDataJsonBuilder validTo(Date validTo) {
            this.builder.validTo(OptionalValue.of(validTo));
            return this;
        }

        public MaintenanceMessagePatchDataJsonBuilder translations(Map<String, String> translations) {
            this.builder.translations(OptionalValue.of(translations));
            return this;
        }

        /**
         * Properties Jackson never saw keep the none() value they got from builder().
         */
        public MaintenanceMessagePatchRequest build() {
            return this.builder.build();
        }

        public static MaintenanceMessagePatchDataJsonBuilder get() {
            return new MaintenanceMessagePatchDataJsonBuilder();
        }
    }
}
