/*
 * Contract for contributors that add token-specific permission entries to a page builder.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;

public interface TokenPermissionProvider {

  void applyPermissions(PagePermissionsBuilder page);
}
