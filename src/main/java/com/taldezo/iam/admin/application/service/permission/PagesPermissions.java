/*
 * Collects the per-page permission objects into one map, which Jackson writes flat through the
 * any-getter. It answers accessibility checks against that map by page name. The builder adds
 * pages one by one through @Singular.
 */
package com.taldezo.iam.admin.application.service.permission;

import com.taldezo.iam.admin.application.system.AdminappPage;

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

/**
 * The permissions of all Adminapp pages, keyed by page name.
 */
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PagesPermissions {

    /**
     * Written as top-level properties, e.g. {"users": {...}, "userDetail": {...}}.
     */
    @JsonIgnore // Handled by getPages() @JsonAnyGetter
    @NotNull
    @Singular
    private Map<String, PagePermissions> pages;

    @JsonAnyGetter
    public Map<String, PagePermissions> getPages() {
        return pages;
    }

    /**
     * A page without permissions counts as inaccessible.
     */
    public boolean isPageAccessible(AdminappPage page) {
        // Looks the page up by getPageName. A missing entry gives null and therefore false rather
        // than an exception. The map itself must not be null, as it is after the no-args
        // constructor until it is set.
        PagePermissions permissions = pages.get(page.getPageName());
        return permissions != null && permissions.isAccessible();
    }
}
