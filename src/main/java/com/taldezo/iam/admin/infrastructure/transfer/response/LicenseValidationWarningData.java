/*
 * Response body listing licence warnings for the client. Jackson serializes it under the type name
 * license.validation, and the Schema annotations document it for OpenAPI. Lombok generates
 * getters, setters, equals, hashCode and toString for both classes. WarningData has only a no-args
 * constructor, so it is filled through setters.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * The warnings a licence gives, e.g. that it expires soon.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName("license.validation")
public class LicenseValidationWarningData {

    /**
     * Marked NotNull, so a licence without warnings is sent as an empty list.
     */
    @NotNull
    @Schema(description = "The warnings of the license.")
    private List<WarningData> warnings;

    /**
     * One warning: its code, its severity and the values its text refers to.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    public static class WarningData {

        @NotNull
        @Schema(description = "The code of the warning.")
        private String code;

        @NotNull
        @Schema(description = "The severity of the warning.")
        private String severity;

        @Schema(description = "The values referred to by the warning text. Absent if there are none.")
        private Map<String, Object> params;
    }
}
