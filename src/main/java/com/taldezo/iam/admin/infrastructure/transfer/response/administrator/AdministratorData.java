/*
 * Response body describing an administrator, combining statistics, lock state, context data and
 * role names. Lombok generates accessors, equals, hashCode and toString, and Jackson names the
 * type with TYPE.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.administrator;

import com.taldezo.iam.admin.infrastructure.transfer.request.administrator.AdminContextData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.LockData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;

import java.util.List;

@Data
@JsonTypeName(AdministratorData.TYPE)
public class AdministratorData {

    /**
     * Both the annotation and callers read this constant, so the type id cannot diverge between
     * them.
     */
    public static final String TYPE = "administrator";

    @Schema(description = "Administrator statistics properties.")
    private AdministratorStatisticsData statistics;

    @Nullable
    @Schema(description = "Whether or not the administrator is locked. If missing, the administrator is not locked.")
    private LockData lock;

    @Schema(description = "The administrators's context data.")
    private AdminContextData contextData;

    /**
     * Nothing initializes the list, so it stays null until set.
     */
    @ArraySchema(arraySchema = @Schema(description = "The administrator's roles."))
    private List<String> roles;
}
