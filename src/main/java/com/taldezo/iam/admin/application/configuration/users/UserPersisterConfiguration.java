/*
 * Admin-app user repository backed by persister plugins. At validation time, checkConfig requires
 * either a configured user iterator or a persister plugin whose class itself implements
 * UserIterator. After activation, createUserStore builds the UserStore from the persister and the
 * optional iterator. getUserStore returns that stored instance, so it is null until the activation
 * hook has run. getUserListDetailLoader picks a loader for the user list page by priority and
 * wraps it in a new store on each call.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.infrastructure.store.user.persister.UserPersisterUserStoreFactory;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

@Plugin(
        description = "Configuration of user persister settings to access users in the admintool.",
        displayName = UserPersisterConfiguration.USER_PERSISTER_CONFIGURATION_DISPLAY_NAME)
@NoArgsConstructor
public class UserPersisterConfiguration extends UserRepositoryConfiguration {

    public static final String USER_PERSISTER_CONFIGURATION_DISPLAY_NAME = "User Persister Configuration";

    @PluginProperty(
            description = "Persister plugin used to load and store users from a database, directory, or alike."
                    + "<p>If the property \"User Iterator\" is not defined, this plugin is also used for listing and finding users."
                    + "</p>"
                    + "<p>Depending on the configured features, the plugin must be able to insert and delete users "
                    + "(i.e. implement the \"ExtendedUserPersister\" interface).",
            optional = false)
    private UserPersister userPersister;
    /**
     * Must equal the field name. The static validator looks the property up by this string, so
     * renaming the field without updating it breaks the lookup.
     */
    private static final String USER_PERSISTER_FIELD = "userPersister";

    @PluginProperty(
            description = "Persister plugin used to list and search users querying a database, directory, or alike."
                    + "<p>This property is not required unless a specially configured persister "
                    + "is required to list and search users.</p>",
            optional = true)
    private UserIterator userIterator;
    /**
     * Must equal the field name above for the same reason as USER_PERSISTER_FIELD.
     */
    private static final String USER_ITERATOR_FIELD = "userIterator";

    @PluginProperty(
            description = "Persister plugin used to load user data for the user list page: "
                    + "Normally, user data is loaded using the user persister plugin defined in property \"User Persister\". "
                    + "However, this can be inefficient, if a lot of data is loaded that is not needed for the user list page. "
                    + "<br/>By defining a differently configured persister plugin (or different plugin), loading user data for "
                    + "the user list page can be sped up. ",
            optional = true)
    private UserPersister userListDetailLoader;

    /**
     * Not a plugin property. It is filled only by createUserStore.
     */
    private UserStore userStore;


    /**
     * The builder sets only the three plugin properties. userStore stays null until
     * createUserStore runs.
     */
    @Builder
    public UserPersisterConfiguration(UserPersister userPersister, UserIterator userIterator,
            UserPersister userListDetailLoader) {
        this.userPersister = userPersister;
        this.userIterator = userIterator;
        this.userListDetailLoader = userListDetailLoader;
    }

    /**
     * Runs once configuration is active, so getUserStore returns null before then.
     */
    @AfterConfigActivation
    void createUserStore() {
        // The iterator is optional. A null value is passed as Optional.empty() rather than as
        // null.
        userStore = UserPersisterUserStoreFactory.userStoreFrom(userPersister, Optional.ofNullable(userIterator));
    }

    /**
     * Static, so it validates the raw plugin configuration before any instance exists. The only
     * rule enforced is the iterator check.
     */
    @ConfigurationValidator
    public static void checkConfig(PluginConfiguration conf, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {
        assureIteratorPlugin(conf, env, context);
    }

    private static void assureIteratorPlugin(PluginConfiguration conf, ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        PluginConfiguration iteratorConf = effectivePluginPropertyValue(conf, USER_ITERATOR_FIELD, env, context);
        // Only when no iterator is configured must the persister itself be able to list users.
        if (iteratorConf == null) {
            PluginConfiguration persisterConf = effectivePluginPropertyValue(conf, USER_PERSISTER_FIELD, env, context);
            Class<?> userPersisterPluginClass;
            try {
                // Loading the plugin class can fail with InitializeException. It is rethrown as a
                // constraint violation on the persister property, keeping the cause and the class
                // name in the message.
                userPersisterPluginClass = persisterConf.getPluginClass();
            } catch (InitializeException e) {
                throw new PropertyConstraintViolationException(USER_PERSISTER_FIELD, conf, env, context,
                        "Could not load class \"" + persisterConf.getPluginClassName() +
                                "\" of configured user persister plugin (property \""
                                + USER_PERSISTER_FIELD + "\"): " + e.getMessage(), e);
            }
            // Example: with no iterator and a persister class implementing only UserPersister,
            // validation fails and the error is reported against the iterator property.
            if (!UserIterator.class.isAssignableFrom(userPersisterPluginClass)) {
                throw new PropertyConstraintViolationException(USER_ITERATOR_FIELD, conf, env, context,
                        "If no user iterator is defined, the user persister configured in property \""
                                + USER_PERSISTER_FIELD + "\" must implement the \""
                                + UserIterator.class.getSimpleName() + "\" interface.");
            }
        }
    }

    /**
     * Returns false when no persister is configured. A class that cannot be loaded surfaces as
     * InitializeException instead of a result.
     */
    public static boolean isUserPersisterExtended(PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context) throws InitializeException {
        PluginConfiguration upc = effectivePluginPropertyValue(config, USER_PERSISTER_FIELD, env, context);
        if (upc == null) {
            return false;
        }
        // isAssignableFrom is true for ExtendedUserPersister itself and for any class implementing
        // it.
        return ExtendedUserPersister.class.isAssignableFrom(upc.getPluginClass());
    }

    @Override
    public UserStore getUserStore() {
        return userStore;
    }

    @Override
    public Optional<UserStore> getUserListDetailLoader() {
        // Priority is the explicit list loader, then the iterator if it is also a UserPersister,
        // then the main persister. For example, with no loader and an iterator that is not a
        // UserPersister, the main persister is used. The chosen persister is wrapped in a fresh
        // UserStore on every call.
        return ofNullable(userListDetailLoader)
                .or(() -> ofNullable(userIterator).filter(UserPersister.class::isInstance).map(UserPersister.class::cast))
                .or(() -> of(userPersister))
                .map(UserPersisterUserStoreFactory::userStoreFrom);
    }
}
