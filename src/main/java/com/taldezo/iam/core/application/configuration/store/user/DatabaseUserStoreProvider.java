/*
 * Plugin that backs the user store with a relational database through DatabaseUserStore,
 * configured by a required DatabaseUserPersister. Configuration is checked statically before the
 * plugin is built: the validator reads the persister's effective configuration by field name and
 * delegates to the persister's pattern check. At runtime getUserStore wraps the persister in a new
 * DatabaseUserStore. The four capability getters adapt such a store to the insert, delete, restore
 * and identity-change interfaces.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.RestoringUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.infrastructure.store.user.db.DatabaseUserStore;
import com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Provides an efficient user store implementation for relational databases.
 */
@Plugin(
        displayName = DatabaseUserStoreProvider.DATABASE_USER_STORE_PROVIDER_DISPLAY_NAME,
        description = "Provides an efficient user store implementation for relational databases.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseUserStoreProvider
        implements UserStoreProvider,
                RestoringUserStoreProvider,
                InsertingUserStoreProvider,
                DeletingUserStoreProvider,
                IdentityChangingUserStoreProvider {

    public static final String DATABASE_USER_STORE_PROVIDER_DISPLAY_NAME = "Database User Store";

    @PluginProperty(
            description = "A database user persister whose configuration will be used by the user store.",
            displayName = USER_PERSISTER_DISPLAY_NAME,
            optional = false)
    private DatabaseUserPersister databaseUserPersister;

    /**
     * Must equal the name of the databaseUserPersister field, because the validator looks the
     * property up by this string; renaming the field without updating this constant breaks
     * validation.
     */
    public static final String USER_PERSISTER_FIELD = "databaseUserPersister";
    public static final String USER_PERSISTER_DISPLAY_NAME = "Database User Persister";

    /**
     * Static, so it works on the raw configuration rather than on an instance; a
     * ConfigurationException from the persister check propagates unchanged to the caller.
     */
    @ConfigurationValidator
    public static void validateConfiguration(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valEnv)
            throws ConfigurationException {
        // delegate to validation of persister
        PluginConfiguration persisterConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
                config, USER_PERSISTER_FIELD, env, context);
        DatabaseUserPersister.validateMatchingPatterns(persisterConfig, env, context);
    }

    @Override
    public UserStore getUserStore() {
        // Builds a new store on every call and caches nothing, so each caller gets its own
        // DatabaseUserStore over the same persister.
        return new DatabaseUserStore(databaseUserPersister);
    }

    @Override
    public IdentityChangingUserStore getIdentityChangingUserStore() {
        // Adapts a freshly built store, so the four typed getters never share an instance with
        // each other or with getUserStore.
        return Adapter.adapt(getUserStore()).to(IdentityChangingUserStore.class);
    }

    @Override
    public DeletingUserStore getDeletingUserStore() {
        return Adapter.adapt(getUserStore()).to(DeletingUserStore.class);
    }

    @Override
    public InsertingUserStore getInsertingUserStore() {
        return Adapter.adapt(getUserStore()).to(InsertingUserStore.class);
    }

    @Override
    public RestoringUserStore getRestoringUserStore() {
        return Adapter.adapt(getUserStore()).to(RestoringUserStore.class);
    }
}
