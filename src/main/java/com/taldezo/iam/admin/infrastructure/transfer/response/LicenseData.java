/*
 * Carries license details as a JSON payload. Jackson tags it with the license.data type name,
 * OpenAPI annotations document each field, and @NotNull marks key, owner and environment as
 * required. Lombok generates accessors, equals/hashCode and both constructors, and the all-args
 * constructor takes fields in declaration order, so reordering them changes its signature.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDate;
import java.util.Set;

@JsonTypeName(LicenseData.LICENSE_DATA_TYPE)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseData {
    public static final String LICENSE_DATA_TYPE = "license.data";

    @NotNull
    @Schema(description = "The license key used for activation.")
    private String licenseKey;

    @NotNull
    @Schema(description = "The owner of the license.")
    private String owner;

    @Schema(description = "The date the license was created on.")
    private LocalDate issuedOn;

    /**
     * Null here means no lower bound; with validUntil also null, the described validity is
     * unlimited.
     */
    @Schema(
            description =
                    "The date from which the license will become valid - If not set, the license is already valid.")
    private LocalDate validFrom;

    @Schema(
            description =
                    "The date until the license will be or has been valid - "
                            + "If not set, the license is always valid.")
    private LocalDate validUntil;

    @NotNull
    @Schema(description = "Describes the environment the license will run on.")
    private String environment;

    /**
     * Boxed Integer so null can mean unlimited, distinct from a limit of zero.
     */
    @Schema(
            description =
                    "The maximum number of allowed users on the system - "
                            + "If not set, there are no restrictions on the number of allowed users.")
    private Integer licensedUsers;

    @Schema(description = "The current number of users on the system counting towards the license.")
    private Integer currentUsers;

    @Schema(
            description =
                    "The maximum number of allowed instances on the system - "
                            + "If not set, there are no restrictions "
                            + "on the number of allowed instances.")
    private Integer licensedInstances;

    @ArraySchema(arraySchema = @Schema(description = "A list of licensed IAM tags."))
    private Set<String> licensedTags;

    @ArraySchema(arraySchema = @Schema(description = "A list of licensed IAM bundles."))
    private Set<String> bundles;

    /**
     * As a Set, repeated entries collapse, so each address appears once.
     */
    @ArraySchema(
            arraySchema =
                    @Schema(description = "Defines the MAC addresses of the system on which the license is valid."))
    private Set<String> licensedMac48Addresses;
}
