/*
 * Finds user management extensions through java.util.ServiceLoader and instantiates each provider
 * registered for UserManagementExtension.
 */
package com.taldezo.iam.admin.infrastructure.service.ume;

import com.taldezo.iam.admin.api.infrastructure.UserManagementExtension;

import jakarta.inject.Inject;

import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

public class UserManagementExtensionLoaderImpl implements UserManagementExtensionLoader {

    @Inject
    public UserManagementExtensionLoaderImpl() {}

    @Override
    public Set<UserManagementExtension> loadUserManagementExtensions() {
        // A new ServiceLoader is created on each call, so providers are instantiated afresh every
        // time; collecting into a set drops instances that compare equal.
        return ServiceLoader.load(UserManagementExtension.class).stream()
                .map(ServiceLoader.Provider::get)
                .collect(Collectors.toSet());
    }
}
