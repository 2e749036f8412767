/*
 * Carries a maintenance notice in a response: whether it is active, whether the system stays
 * usable while it shows, a validity window and HTML text per language. Lombok's @Data generates
 * the accessors, equals, hashCode and toString, and the Jackson type name is read from the
 * constant so the two stay the same.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
@JsonTypeName(MaintenanceMessageData.MAINTENANCE_MESSAGE_TYPE)
public class MaintenanceMessageData {
    public static final String MAINTENANCE_MESSAGE_TYPE = "maintenance-message";

    @Schema(description = "The location (optional, depending on configuration).", nullable = true, type = "string")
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

    @Schema(
            description = "The translations of this message. This represents a mapping from the ISO-639-1 (2" +
            " character) language code to the message (as HTML) in that language."
    )
    private Map<String, String> translations;
}
