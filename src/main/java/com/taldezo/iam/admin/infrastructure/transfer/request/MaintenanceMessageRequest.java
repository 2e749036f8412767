/*
 * Holds a complete maintenance message as sent by an admin client. Location is optional,
 * validation requires the two flags and both validity dates, and translations map language codes
 * to HTML text.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Singular;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The admin console maintenance message.
 */
@Data
@AllArgsConstructor
@Builder
@JsonTypeName(MaintenanceMessageRequest.MAINTENANCE_MESSAGE_TYPE)
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
public class MaintenanceMessageRequest {

    /**
     * Type name used as the Jackson type id, distinct from the patch variant's name.
     */
    public static final String MAINTENANCE_MESSAGE_TYPE = "maintenance-message";

    @Schema(description = "The location (optional, depending on configuration).", nullable = true, type="string")
    private String location;

    @NotNull
    @Schema(description = "Whether the message is active or not.")
    private Boolean active;

    @NotNull
    @Schema(description = "Whether the system is available when this message is displayed or not.")
    private Boolean systemAvailable;

    @NotNull
    @Schema(description = "The validity start date of this message.")
    private Date validFrom;

    @NotNull
    @Schema(description = "The validity end date of this message.")
    private Date validTo;

    /**
     * Lombok's builder gets translation(key, value) and translations(map) adders, and its build()
     * produces an unmodifiable map.
     */
    @Singular
    @Schema(description = "The translations of this message. This represents a mapping from the ISO-639-1 (2 character) language code to the message (as HTML) in that language.")
    private Map<String, String> translations;

    /**
     * The no-args constructor used for deserialization starts with an empty mutable map, so
     * translations is not null when the JSON omits it.
     */
    public MaintenanceMessageRequest() {
        this.translations = new HashMap<>();
    }
}
