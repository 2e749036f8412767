/*
 * Describes the host system by its Java version, operating system and MAC addresses. Lombok
 * generates the accessors, the no-argument and all-argument constructors, equality and toString.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(SystemData.SYSTEM_TYPE)
public class SystemData {
    public static final String SYSTEM_TYPE = "system";

    @NotNull
    @Schema(description = "The system's Java version.")
    private String javaVersion;

    @NotNull
    @Schema(description = "The system's operating system.")
    private String operatingSystem;

    @ArraySchema(arraySchema = @Schema(description = "The system's MAC addresses."))
    private Set<String> macAddresses;
}
