/*
 * Supplies the set of user management extensions whose resources the classpath loader reads and
 * combines.
 */
package com.taldezo.iam.admin.infrastructure.service.ume;

import com.taldezo.iam.admin.api.infrastructure.UserManagementExtension;

import java.util.Set;

public interface UserManagementExtensionLoader {
    Set<UserManagementExtension> loadUserManagementExtensions();
}
