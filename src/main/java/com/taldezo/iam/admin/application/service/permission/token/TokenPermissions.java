/*
 * Applies every configured token permission provider to one page builder, one after another.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TokenPermissions {
  List<TokenPermissionProvider> tokenPermissions;

  /**
   * Providers run in list order against the same builder. An empty list adds nothing.
   */
  public void applyTokenPermissions(PagePermissionsBuilder page) {
    tokenPermissions.forEach(tokenPermission -> tokenPermission.applyPermissions(page));
  }
}
