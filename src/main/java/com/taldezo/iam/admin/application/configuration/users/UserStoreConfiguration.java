/*
 * Supplies the admin user repository with its user stores, taken from plugin properties. A
 * required main store handles search, load, create and update, and an optional second store loads
 * user-list or export data. Each getter unwraps the configured provider into its store, and the
 * inherited specialized-store getters adapt the main store to the deleting, inserting or
 * identity-changing interfaces. The static check needs no instance. It resolves the main store
 * property straight from a raw plugin configuration and asks the store validations about its
 * provider API.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.application.configuration.store.user.DeletingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.InsertingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreValidations;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

/**
 * User store configuration for the Adminapp.
 */
@Plugin(
        displayName = UserStoreConfiguration.USER_STORE_CONFIGURATION_DISPLAY_NAME,
        description = "User repository configuration for the Adminapp using User Store implementations."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class UserStoreConfiguration extends UserRepositoryConfiguration {
    public static final String USER_STORE_CONFIGURATION_DISPLAY_NAME = "User Store Configuration";
    /**
     * Required property, and the source of the store that the base class adapts to the specialized
     * store interfaces.
     */
    @PluginProperty(description = "User store for searching, loading, creating and updating users.", optional = false,
            globalPluginReference = "globalUserStore")
    private UserStoreProvider userStore;
    /**
     * Must equal the name of the userStore field, because the static check looks up the property
     * value by this string.
     */
    private static final String USER_STORE_FIELD = "userStore";
    @PluginProperty(description = "User store to load user data for the user list page: " +
            "Normally, user data is loaded using the user store defined in property \"User Store\". " +
            "For an efficient user store this is unnecessary, but for a slow user store (e.g. one backed by a user " +
            "persister) this property can speed up the user list page or user export. <br/>",
            displayName = USER_LIST_DETAIL_LOADER_DISPLAY_NAME, optional = true)
    private UserStoreProvider userListDetailLoader;
    /**
     * Compile-time constant so the displayName attribute of the annotation on userListDetailLoader
     * can use it.
     */
    public static final String USER_LIST_DETAIL_LOADER_DISPLAY_NAME = "User List Detail Loader";

    @Override
    public UserStore getUserStore() {
        // Relies on the required userStore provider having been set, since it is dereferenced
        // without a null check.
        return userStore.getUserStore();
    }

    @Override
    public Optional<UserStore> getUserListDetailLoader() {
        // An unset optional property becomes an empty Optional, which the base contract reads as
        // "no separate loader". A set provider is mapped to the store it supplies.
        return Optional.ofNullable(userListDetailLoader).map(UserStoreProvider::getUserStore);
    }


    /**
     * Checks whether the supplied plugin configuration of a user store implements the InsertingUserStore and the
     * DeletingUserStore interfaces.
     *
     * @param configuration plugin configuration to inspect.
     * @param environment   current configuration environment.
     * @param context       current configuration context.
     * @return true if the plugin configuration implements the InsertingUserStore and the DeletingUserStore interfaces.
     * @throws InitializeException if plugin could not be initialized
     */
    public static boolean isInsertionAndDeletionUserStore(PluginConfiguration configuration,
                                                          ConfigurationEnvironment environment,
                                                          ConfigurationContext context)
            throws InitializeException {

        // Resolves the value in effect for the userStore property under the given environment and
        // context, giving the provider's own plugin configuration rather than this class's.
        PluginConfiguration subConfig = PluginPropertyValueReader
                .effectivePluginPropertyValue(configuration,
                        USER_STORE_FIELD,
                        environment,
                        context);

        // Checks the provider types, InsertingUserStoreProvider and DeletingUserStoreProvider,
        // against that sub-configuration, and returns whatever ensureStoreApi decides for the
        // pair.
        return UserStoreValidations.get().ensureStoreApi(subConfig, new Class<?>[] {
                InsertingUserStoreProvider.class,
                DeletingUserStoreProvider.class});
    }
}
