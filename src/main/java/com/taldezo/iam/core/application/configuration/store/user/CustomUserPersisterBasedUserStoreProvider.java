/*
 * Deprecated plugin that builds a user store from any configured UserPersister, plus an optional
 * UserIterator, by handing both to UserPersisterUserStoreFactory. After configuration activation
 * it checks the persister's runtime type. When the persister is not an ExtendedUserPersister, it
 * logs a configuration warning that points to the two replacement providers, and activation
 * continues either way. The iterator comes in separately through setUserIterator and is read only
 * when getUserStore runs.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.infrastructure.store.user.persister.UserPersisterUserStoreFactory;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = "Custom User Persister-based User Store Provider",
        description = "This is a user store implementation that emulates the new user store interface "
                + "for large numbers of users with existing plugins.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Deprecated
@DeprecatedPlugin
public class CustomUserPersisterBasedUserStoreProvider implements UserStoreProvider, LegacyUserStoreProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(CustomUserPersisterBasedUserStoreProvider.class);

    @PluginProperty(
            description = "A user persister that will be used to retrieve and update users. "
                    + "Expects the persister to be an extended persister. "
                    + "Logs a warning if this is not the case.",
            optional = false)
    private UserPersister userPersister;

    /**
     * Not a plugin property, so configuration does not fill it; it is set through setUserIterator
     * or the builder and stays null otherwise.
     */
    @Nullable
    private UserIterator userIterator;

    /**
     * Runs once the configuration is active; it only warns and never rejects, so a plain persister
     * still yields a usable provider.
     */
    @AfterConfigActivation
    void afterConfigActivation() {
        if (!(userPersister instanceof ExtendedUserPersister)) {
            LOG.warn(
                    LogTypes.CONFIGURATION_ERROR,
                    "The persister of type " + userPersister.getClass().getSimpleName()
                            + " is not an extended user persister. This might cause application errors."
                            + " Please use one of the following plugins instead: "
                            + UserPersisterBasedUserStoreProvider.class.getSimpleName() + " or "
                            + ExtendedUserPersisterBasedUserStoreProvider.class.getSimpleName() + ".");
        }
    }

    @Override
    public UserStore getUserStore() {
        // A null iterator becomes Optional.empty(). The Optional is created at this call, so a
        // later setUserIterator does not change a store already returned; call setUserIterator
        // first.
        return UserPersisterUserStoreFactory.userStoreFrom(userPersister, Optional.ofNullable(userIterator));
    }

    @Override
    public void setUserIterator(@Nullable UserIterator iterator) {
        userIterator = iterator;
    }
}
