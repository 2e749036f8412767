package com.taldezo.iam.admin.domain.service.access;

import com.taldezo.iam.admin.domain.model.administrator.permissions.AdminappAction;

public interface AdminappAccessController {

    /**
     * Checks whether the given action is allowed on the administration app.
     */
    boolean isActionAllowed(AdminappAction action);

    /**
     * Checks if the context data column is visible on the administration app.
     *
     * @param dataNameInContext the data name in context for the column
     * @return true if the column is visible on the administration app
     */
    boolean isContextDataColumnVisible(String dataNameInContext);

    /**
     * Checks if the context data column is editable on the administration app.
     *
     * @param dataNameInContext the data name in context for the column
     * @return true if the column is editable on the administration app
     */
    boolean isContextDataColumnEditable(String dataNameInContext);

    /**
     * Checks whether the named user management extension is shown on the administration app. The
     * name is passed as a plain string.
     */
    boolean isUserManagementExtensionDisplayed(String userManagementExtension);
}
