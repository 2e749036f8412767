/*
 * Bundles the global, menu and page permission sets into one bean, each marked not null for bean
 * validation. Page accessibility checks are passed on to the page set.
 */
package com.taldezo.iam.admin.application.service.permission;

import com.taldezo.iam.admin.application.system.AdminappPage;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AdminappPermissions {

    @NotNull
    private GlobalPermissions global;

    @NotNull
    private MenuPermissions menu;

    @NotNull
    private PagesPermissions pages;


    /**
     * This throws NullPointerException if pages was never set, for example after the no-argument
     * constructor.
     */
    public boolean isPageAccessible(AdminappPage page) {
        return pages.isPageAccessible(page);
    }
}
