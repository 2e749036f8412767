/*
 * Lets each page contribute its own permissions. An implementation names its page, says whether it
 * applies in recovery mode, and builds the page's PagePermissions.
 */
package com.taldezo.iam.admin.application.service.permission;

import com.taldezo.iam.admin.application.system.AdminappPage;

/**
 * Supplies the permissions of one Adminapp page for the current administrator.
 */
public interface PagePermissionsProvider {

    AdminappPage page();

    /**
     * Whether the page is offered while the Adminapp runs in recovery mode (no valid licence).
     */
    boolean applicableInRecoveryMode();

    PagePermissions getPagePermissions();
}
