/*
 * Holds menu permissions as a map from entry name to boolean, filled one entry at a time through
 * the singular builder. In JSON the field itself is ignored, and its entries are written as
 * top-level properties by the any-getter.
 */
package com.taldezo.iam.admin.application.service.permission;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Map;

@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MenuPermissions {

    @JsonIgnore // Handled by getPermissions() @JsonAnyGetter
    @NotNull
    @Singular
    private Map<String, Boolean> permissions;


    @JsonAnyGetter
    public Map<String, Boolean> getPermissions() {
        return permissions;
    }
}
