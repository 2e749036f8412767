/*
 * Adds write operations to the combined user lookup inherited from CombiningUserPersister.
 * Deleting and renaming first find the single inner persister that holds the user through the
 * inherited getPersistentUser, then delegate to it, so they follow the same duplicate rules as
 * reads. Inserting bypasses the list and always goes to one separately configured persister, and
 * undeleting is refused. A static validator, run on the configuration, checks that each entry of
 * the persisters list loads and implements ExtendedUserPersister, which the casts in delete and
 * rename rely on.
 */
package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.val;

import java.util.List;

/**
 * Merges the results from different {@link ExtendedUserPersister}.<br>
 * UserInsert will be done with the Persister, described in the property userInsertionPersister of this plugin.
 */
@Plugin(description = "Merges the results of several ExtendedUserPersisters. This may only work as expected, "
        + "if every user persister cares about a distinct subset of users. Please be aware that the "
        + "undeletion of a user is not possible.")
@NoArgsConstructor
public class CombiningExtendedUserPersister extends CombiningUserPersister implements ExtendedUserPersister {


    /**
     * Stays null when the property is not set, and every insertUser call then fails with a
     * PersisterException. The validator below checks only the persisters list, not whether this
     * persister also appears in it.
     */
    @PluginProperty(optional = true, description = "The persister that will be used when a user gets "
            + "inserted. Please make sure that this user persister is also used in the list of persisters within this "
            + "plugin, otherwise some unexpected behaviour may be the result of the configuration. If this property is "
            + "left empty, the configuration validates, but the insertion of a user is not possible.")
    private ExtendedUserPersister userInsertionPersister;

    @Builder(builderMethodName = "combiningExtendedUserPersisterBuilder")
    public CombiningExtendedUserPersister(@Singular List<UserPersister> persisters, boolean allowDuplicates,
                                          ExtendedUserPersister userInsertionPersister) {
        super(persisters, allowDuplicates);
        this.userInsertionPersister = userInsertionPersister;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
        // Throws NotFoundException when no inner persister knows the name. With duplicates
        // disallowed, it throws NotUniqueException when two do; with duplicates allowed, the first
        // persister in list order wins.
        val uwp = getPersistentUser(username);
        // The cast relies on the configuration validator having accepted only extended persisters;
        // a plain UserPersister here would raise ClassCastException.
        val persister = (ExtendedUserPersister) uwp.getPersister();
        persister.deleteUser(username);
    }

    // Undeleting a user is not supported, always returns false.
    @Override
    public boolean undeleteUser(String username) throws NotUniqueException, PersisterException {
        return false;
    }

    /**
     * Inserts the user with the configured user insertion persister.
     *
     * @param user User to insert.
     * @throws NotUniqueException If the user already exists.
     * @throws PersisterException If an error occured or no user insertion persister is configured.
     */
    @Override
    public void insertUser(PersistentUser user) throws NotUniqueException, PersisterException {
        if (userInsertionPersister != null) {
            userInsertionPersister.insertUser(user);
        } else {
            throw new PersisterException("Could not insert the user '" + user.getName()
                    + "' because there was no User Insertion Persister configured.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeUsername(String oldUsername, String newUsername)
            throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
        val uwp = getPersistentUser(oldUsername);
        val persister = (ExtendedUserPersister) uwp.getPersister();
        // With duplicates allowed, no lookup of the new name is made here, and any clash is left
        // to the inner persister.
        if (isAllowDuplicates()) {
            persister.changeUsername(oldUsername, newUsername);
        } else {
            try {
                // A name found in two persisters already throws NotUniqueException from the lookup
                // itself. Only NotFoundException reaches the handler below, so the manual
                // NotUniqueException propagates uncaught.
                getPersistentUser(newUsername);
                //if the above statement does not throw a NotFoundException, a NotUniqueException will be thrown manually
                throw new NotUniqueException("The new username '" + newUsername + "' is already taken.");
            } catch (NotFoundException nfe) {
                //we are fine if the user does not exist
                persister.changeUsername(oldUsername, newUsername);
            }
        }
    }

    /**
     * Checks that every configured inner persister can be loaded and is an {@link ExtendedUserPersister}.
     *
     * @param config config to be validated
     * @throws ConfigurationException if an inner persister cannot be loaded or is not an extended user persister
     */
    @ConfigurationValidator
    public static void checkIfUserPersistersInListAreExtendedUserPersisters(PluginConfiguration config,
                                                                            ConfigurationEnvironment env,
                                                                            ConfigurationContext context,
                                                                            Environment validationEnvironment)
            throws ConfigurationException {

        // Must match the name of the persisters field, so that the list is read from that property
        // and errors are reported against it.
        val affectedProperty = "persisters";

        // Resolves the list of inner plugin configurations for the given environment and context.
        // Each one is checked in order, and the first failure stops validation.
        List<PluginConfiguration> persisters =
                PluginListPropertyValueReader.effectivePluginListPropertyValue(config, affectedProperty, env, context);

        for (PluginConfiguration pluginConfiguration : persisters) {
            Class<?> pluginClass;
            try {
                // Loading the class can fail with InitializeException; it is wrapped so that the
                // error points at the persisters property.
                pluginClass = pluginConfiguration.getPluginClass();
            } catch (InitializeException e) {
                throw new PropertyConfigurationException(config, env, context,
                        "The plugin '" + pluginConfiguration + "' could not be loaded, please make sure that"
                                + " the plugin can be loaded.", e, affectedProperty);
            }
            // isAssignableFrom accepts the interface itself, any implementing class and any
            // subclass of one. A CombiningExtendedUserPersister nested in the list therefore
            // passes, while a plain CombiningUserPersister is rejected.
            if (!ExtendedUserPersister.class.isAssignableFrom(pluginClass)) {
                throw new PropertyTypeMismatchException(affectedProperty, config, env, context, "The plugin '" + pluginClass.getCanonicalName() + "' is not an extended "
                        + "user persister, please configure only extended user persisters or otherwise use "
                        + "the plugin '" + CombiningUserPersister.class.getSimpleName() + "' instead of '"
                        + CombiningExtendedUserPersister.class.getSimpleName() + "'.");
            }
        }
    }
}
