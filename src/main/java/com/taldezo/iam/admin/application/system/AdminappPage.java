/*
 * Enumerates the frontend pages, each carrying the page name string returned by getPageName;
 * PageUrlMappings maps old page names and URLs onto these constants.
 */
package com.taldezo.iam.admin.application.system;

/** Identifiers of the available frontend pages. */
public enum AdminappPage {

    USER_LIST("userList"),

    USER_DETAIL("userDetail"),

    USER_BULK_CHANGE("userBulkChange"),

    ADMIN_LIST("adminList"),

    ADMIN_DETAIL("adminDetail"),

    TOKEN_LIST("tokenList"),

    VASCO_DETAIL("vascoDetail"),

    MAINTENANCE_MESSAGE_LIST("maintenanceMessageList"),

    MAINTENANCE_MESSAGE_DETAIL("maintenanceMessageDetail"),

    LOGS("logs"),

    LICENSE("license"),

    ADMIN_PASSWORD_CHANGE("adminPasswordChange"),

    TECH_CLIENT_LIST("techClientList"),

    TECH_CLIENT_DETAIL("techClientDetail"),

    OLD_CONFIG_EDITOR("oldConfigEditor"),

    SERVICE_CONTAINER("serviceContainer"),

    /**
     * The page name is documentation rather than a form of the constant name, so name() and
     * getPageName() differ most here.
     */
    HELP("documentation"),

    /**
     * Returned by PageUrlMappings.mapOldPageName for any old name it does not know.
     */
    UNDEFINED("undefined");

    private final String pageName;

    AdminappPage(String pageNam) {
        pageName = pageNam;
    }

    public String getPageName() {
        return pageName;
    }

}
