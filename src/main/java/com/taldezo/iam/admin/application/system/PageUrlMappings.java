/*
 * Translates between page identifiers, old page names and URLs using two lookup tables built once
 * when the class loads. mapOldPageName turns an old application page name into an AdminappPage,
 * and getPageUrl turns a page into a path, most of them under the /app/secure prefix.
 */
package com.taldezo.iam.admin.application.system;

import static com.taldezo.iam.admin.application.system.AdminappPage.*;

import java.util.HashMap;
import java.util.Map;

/** Mappings for the navigation of page names and URLs. */
public final class PageUrlMappings {

    private static final Map<String, AdminappPage> OLD_PAGE_NAMES = createOldPageNameMappings();
    private static final Map<AdminappPage, String> PAGE_URLS = createPageUrlMap();

    private PageUrlMappings() {
    }

    /** Map a page name in the old application to a new page. */
    public static AdminappPage mapOldPageName(String oldPage) {
        // Any unmapped name, including null, yields UNDEFINED; matching is exact and
        // case-sensitive, so "ListUsers" is unknown.
        return OLD_PAGE_NAMES.getOrDefault(oldPage, UNDEFINED);
    }

    /** Get the URL for the given page. */
    public static String getPageUrl(AdminappPage page) {
        // Returns null for pages with no entry, such as USER_DETAIL, HELP or UNDEFINED.
        return PAGE_URLS.get(page);
    }

    private static Map<String, AdminappPage> createOldPageNameMappings() {
        Map<String, AdminappPage> map = new HashMap<>();

        map.put("listUsers", USER_LIST);
        map.put("listMaintenanceMessages", MAINTENANCE_MESSAGE_LIST);
        map.put("logViewer", LOGS);
        // Several old names can lead to the same page; logViewer and viewLog both open LOGS.
        map.put("viewLog", LOGS);
        map.put("license", LICENSE);
        map.put("listAdmins", ADMIN_LIST);
        map.put("listAdministrators", ADMIN_LIST);
        map.put("manageToken", TOKEN_LIST);
        map.put("manageTokens", TOKEN_LIST);
        map.put("viewTechnicalClients", TECH_CLIENT_LIST);

        map.put("editConfig", OLD_CONFIG_EDITOR);
        map.put("accessServiceContainer", SERVICE_CONTAINER);
        return map;
    }

    private static Map<AdminappPage, String> createPageUrlMap() {
        Map<AdminappPage, String> map = new HashMap<>();
        map.put(USER_LIST, pageUrl("/users"));
        map.put(USER_BULK_CHANGE, pageUrl("/users/bulk-change"));
        map.put(ADMIN_LIST, pageUrl("/admins"));
        map.put(TOKEN_LIST, pageUrl("/tokens"));
        map.put(TECH_CLIENT_LIST, pageUrl("/tech-clients"));
        map.put(MAINTENANCE_MESSAGE_LIST, pageUrl("/maintenance-messages"));
        map.put(LOGS, pageUrl("/logs"));
        map.put(LICENSE, pageUrl("/license"));
        map.put(ADMIN_PASSWORD_CHANGE, pageUrl("/change-password"));
        // These two URLs skip the pageUrl prefix and keep their old paths.
        map.put(OLD_CONFIG_EDITOR, "/editConfig");
        map.put(SERVICE_CONTAINER, "/accessServiceContainer");
        return map;
    }

    private static String pageUrl(String path) {
        // For example "/users" becomes "/app/secure/users".
        return "/app/secure" + path;
    }
}
