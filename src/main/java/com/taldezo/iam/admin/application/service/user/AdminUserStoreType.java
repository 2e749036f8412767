package com.taldezo.iam.admin.application.service.user;

/**
 * Identifiers of the user store types used by the admin application.
 */
public final class AdminUserStoreType {
  /**
   * Each value is spelled the same as its constant name.
   */
  public static final String MANAGED_USERS_STORE = "MANAGED_USERS_STORE";
  public static final String USER_LIST_DETAIL_LOADER = "USER_LIST_DETAIL_LOADER";
  public static final String ADMIN_USER_STORE = "ADMIN_USER_STORE";

  private AdminUserStoreType() {
    }
}
