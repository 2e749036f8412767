/*
 * Names the protected admin REST application "admin-protected" and ties it to the
 * AdminProtectedExtension interface, which MainAdminProtectedExtension in this package implements,
 * through the two hooks it overrides from RestApplicationDefinition.
 */
package com.taldezo.iam.admin.infrastructure.prot;

import com.taldezo.iam.admin.api.infrastructure.AdminProtectedExtension;
import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

/**
 * Definition of the protected admin REST application.
 */
public final class AdminProtectedRestApplicationDefinition extends RestApplicationDefinition {

  @Override
  protected String applicationName() {
    return "admin-protected";
  }

  @Override
  protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
    return AdminProtectedExtension.class;
  }
}
