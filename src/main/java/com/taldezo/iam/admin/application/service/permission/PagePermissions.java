/*
 * Carries one page's permission data to the client as JSON through Jackson. accessible and
 * defaultPermission are written as ordinary properties. The page-specific object is unwrapped, and
 * the free-form map is emitted entry by entry through the any-getter, so both end up as siblings
 * of those two properties.
 */
package com.taldezo.iam.admin.application.service.permission;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Map;

/**
 * The permissions of one Adminapp page: whether it may be opened, whether it is read-only by
 * default, and the single elements on it. The element flags of the page's own permission object
 * and of the permission map are written at the top level, next to "accessible".
 */
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PagePermissions {

    private boolean accessible;

    @NotNull
    private DefaultPermission defaultPermission;

    /**
     * Page-specific flags, e.g. {@link UserDetailPermissions}; null for pages without any.
     */
    @JsonUnwrapped
    private PagePermission pagePermissions;

    @JsonIgnore // Handled by getPermissions() @JsonAnyGetter
    @Singular
    private Map<String, Boolean> permissions;

    @JsonAnyGetter
    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    /**
     * What the page's elements allow unless a single permission says otherwise.
     */
    public enum DefaultPermission {
        READ,
        WRITE
    }
}
