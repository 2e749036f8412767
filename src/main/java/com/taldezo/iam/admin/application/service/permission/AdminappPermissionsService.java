/*
 * Builds the full permission snapshot for the admin application. Page permissions come from the
 * page service, and menu entries are derived from them. Global flags are fixed. A start page is
 * chosen from the configured list or, failing that, from a fixed fallback order.
 */
package com.taldezo.iam.admin.application.service.permission;

import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.application.system.PageUrlMappings;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

@RequiredArgsConstructor
public class AdminappPermissionsService {

    /**
     * Configured start page names, mapped through PageUrlMappings.mapOldPageName before lookup and
     * tried in list order.
     */
    private final List<String>                          startPages;

    private final AdminappPagePermissionsService        pagePermissionsService;


    public SystemPermissions getPermissions() {
        // Fetched once and reused for the menu, the pages and the start page, so all three come
        // from the same snapshot.
        PagesPermissions pagesPermissions = pagePermissionsService.pagesPermissions();

        AdminappPermissions adminappPermissions = AdminappPermissions.builder()
                .global(globalPermissions())
                .menu(menuPermissions(pagesPermissions))
                .pages(pagesPermissions)
                .build();

        Optional<AdminappPage> startPage = getStartPage(pagesPermissions);

        return SystemPermissions.builder()
                .adminappPermissions(adminappPermissions)
                .startPage(startPage)
                .build();
    }


    /**
     * All three flags are always granted, whatever the page permissions are.
     */
    private GlobalPermissions globalPermissions() {
        return GlobalPermissions.builder()
                .back(true)
                .reload(true)
                .globalLicenseWarnings(true)
                .build();
    }


    /**
     * A page qualifies only if its name has an entry in the pages map and that entry is
     * accessible; a missing entry counts as inaccessible. The result is empty when neither the
     * configured list nor the fallback list has a qualifying page.
     */
    private Optional<AdminappPage> getStartPage(PagesPermissions permissions) {
        // first configured start page that is accessible
        Optional<AdminappPage> startPage = startPages.stream()
                .map(PageUrlMappings::mapOldPageName)
                .filter(page -> permissions.getPages().get(page.getPageName()) != null
                        && permissions.getPages().get(page.getPageName()).isAccessible())
                .findFirst();
        if (startPage.isPresent()) {
            return startPage;
        }

        // start page with default priority when none of the configured ones is accessible
        return Stream.of(
                AdminappPage.LOGS,
                AdminappPage.USER_LIST,
                AdminappPage.TECH_CLIENT_LIST,
                AdminappPage.MAINTENANCE_MESSAGE_LIST,
                AdminappPage.LICENSE,
                AdminappPage.ADMIN_LIST,
                AdminappPage.OLD_CONFIG_EDITOR,
                AdminappPage.SERVICE_CONTAINER)
                .filter(page -> permissions.getPages().get(page.getPageName()) != null
                        && permissions.getPages().get(page.getPageName()).isAccessible())
                .findFirst();
    }


    /**
     * Generates the menu permissions from the page permissions, skipping detail pages.
     *
     * @param pages - permissions of the pages
     * @return generated permissions
     */
    private MenuPermissions menuPermissions(PagesPermissions pages) {
        // Example: keys "userList" and "userDetail" give one entry, "menuUserList", set to the
        // accessibility of userList; the key ending in "Detail" is dropped.
        MenuPermissions.MenuPermissionsBuilder menu = MenuPermissions.builder();

        pages.getPages().entrySet().stream()
                .filter(entry -> !entry.getKey().endsWith("Detail"))
                .forEach(entry -> menu.permission("menu" + capitalizeFirstCharacter(entry.getKey()), entry.getValue().isAccessible()));

        return menu.build();
    }

    /**
     * Only the first character is uppercased and the rest is kept, so "userList" becomes
     * "UserList". An empty string throws StringIndexOutOfBoundsException at charAt(0).
     */
    private String capitalizeFirstCharacter(String string) {
        return Character.toString(string.charAt(0))
                .toUpperCase(LocaleUtil.getForSystemStrings())
                + string.substring(1);
    }


    /**
     * Result of getPermissions: the permission bundle plus the chosen start page.
     */
    @Builder
    @Getter
    @AllArgsConstructor
    public static class SystemPermissions {
        private AdminappPermissions adminappPermissions;
        /**
         * Empty when no configured or fallback page is accessible.
         */
        private Optional<AdminappPage> startPage;
    }
}
