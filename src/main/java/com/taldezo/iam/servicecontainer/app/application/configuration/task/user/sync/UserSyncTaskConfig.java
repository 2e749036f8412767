/*
 * Configures a plugin task that copies users from a source user store into a target user store. It
 * chooses which data to carry (mapped context attributes, roles, authentication method), which
 * operations to run (insert, update, delete), an optional sync flag and an ordered list of
 * transformers. At configuration time the static validator runs two checks in turn: it rejects a
 * sync flag combined with user deletion, then requires the target store plugin to support both
 * insert and delete. At run time getLogic calls getUserStore on both providers, wraps the
 * transformers in a ContextDataTransformationService and passes everything as one
 * UserSyncTaskConfigValues to a new UserSyncTaskLogic.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.user.sync;

import com.taldezo.iam.core.application.configuration.contextdata.BooleanContextDataItemNameConfig;
import com.taldezo.iam.core.application.configuration.store.user.DeletingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.InsertingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreValidations;
import com.taldezo.iam.core.misc.util.datatransformer.DataTransformer;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.domain.model.task.sync.UserSyncTaskConfigValues;
import com.taldezo.iam.servicecontainer.app.domain.model.task.sync.UserSyncTaskLogic;
import com.taldezo.iam.servicecontainer.app.domain.service.task.ContextDataTransformationService;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * A user sync task configuration. See {@link #getLogic()}.
 */
@Plugin(
		description = "A task that reads users using a source user store and writes the data using another user store."
				+ "<p>It can be used to synchronise data (e.g. import data from an LDAP directory into a database for "
				+ "Airlock IAM) and to convert data.</p><p>Data may be modified while importing. "
				+ "When using LDAP / AD, all context data is treated as string data. </p>")
@PluginLicenseRestriction(moduleAffiliation = {"UserAggregation", "UserProvisioning"})
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Groups(openGroups = {
		"Basic Settings",
		UserSyncTaskConfig.DATA_SELECTION_GROUP
}, groupSequence = {
		"Basic Settings",
		UserSyncTaskConfig.DATA_SELECTION_GROUP,
		UserSyncTaskConfig.DATA_TRANSFORMATION_GROUP,
		"Advanced Settings"
})
public class UserSyncTaskConfig implements TaskConfig {
	// Used both in the @Groups declaration and in the fields' @GroupProperty annotations; they are
	// constants because annotation values must be compile-time constants, and one name keeps both
	// uses matching.
	public static final String DATA_SELECTION_GROUP = "Data Synchronisation Settings";
	// Appears in groupSequence but not in openGroups, unlike the data selection group.
	public static final String DATA_TRANSFORMATION_GROUP = "Data Transformation Settings";

	// basic settings
	@PluginProperty(description = "The user store used to read user data from. Make sure to specify "
			+ "all context data attributes to be imported."
			+ "<p>If the sync flag is configured, this user store will be used to reset the sync flag.</p>",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private UserStoreProvider sourceUserStore;

	// The field type only asks for a UserStoreProvider; verifyIsSufficientlyCapableTargetUserStore
	// additionally requires the configured plugin to support insert and delete.
	@PluginProperty(description = "The user store used to write user data with. Make sure to specify "
			+ "all context data attributes to be imported.<p><b>Note:</b> If an imported user cannot be found "
			+ "using the target user store, the task attempts to restore the user "
			+ "(possibly removing a \"deleted\" flag). If restore was not successful, a new user is inserted.</p>",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private UserStoreProvider targetUserStore;
	// Key the validators pass to the value readers; it must equal the field name targetUserStore,
	// since the property is looked up by this string.
	private static final String TARGET_USER_STORE_FIELD = "targetUserStore";

	// data selection
	@PluginListProperty(description = "Defines a list of mappings mapping source context data attributes to target "
			+ "context attributes.<p><b>NOTE:</b> The context data attributes must be supported by the source and the "
			+ "target user store.</p><p> The username column doesn't need to be referenced here, "
			+ "because it is automatically mapped.</p>",
			optional = true)
	@GroupProperty(groupIdentifier = DATA_SELECTION_GROUP)
	@Singular
	private List<ContextDataAttributeMappingConfig> attributeMappings;

	// Roles and the authentication method are switched by their own booleans and passed to the
	// task separately from attributeMappings.
	@BooleanProperty(description = "If enabled, roles are imported from the source user store and stored using the "
			+ "target user store. Note, that if there are no roles in the source user store, existing roles in the "
			+ "target user store are deleted.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = DATA_SELECTION_GROUP)
	private boolean importRoles;

	@BooleanProperty(description = "If enabled, the authentication method is imported from the source user store and "
			+ "stored using the target user store. If there is no authentication method in the source user store "
			+ "and no default authentication method is defined in the source user store (some plugins can do that), "
			+ "the authentication method in the target user store is deleted.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = DATA_SELECTION_GROUP)
	private boolean importAuthMethod;

	// Does not affect validation: the target store must support insert even when this is false,
	// because the capability check never reads this flag.
	@BooleanProperty(description = "If enabled, users that only exist in the source user store are inserted in the "
			+ "target user store. When disabled, users are not inserted in the target user store.",
			defaultValue = "true",
			optional = true)
	@GroupProperty(groupIdentifier = DATA_SELECTION_GROUP)
	private boolean insertUsers;

	// Defaults to true like insertUsers and deleteUsers; importRoles, importAuthMethod and
	// continueOnErrors default to false.
	@BooleanProperty(description = "If enabled, users that exist in the source user store and the target user store "
			+ "are updated.",
			defaultValue = "true",
			optional = true)
	@GroupProperty(groupIdentifier = DATA_SELECTION_GROUP)
	private boolean updateUsers;

	// Defaults to true, so a configuration that sets a syncFlag without explicitly turning this
	// off fails checkDeleteDisabledIfSyncFlagConfigured. The target store must support delete even
	// when this is false.
	@BooleanProperty(description = "If enabled, users that don't exist in the source user store are deleted in the "
			+ "target user store.",
			defaultValue = "true",
			optional = true)
	@GroupProperty(groupIdentifier = DATA_SELECTION_GROUP)
	private boolean deleteUsers;
	// Key for reading deleteUsers in the validator; must match the field name.
	private static final String DELETE_USERS_PROPERTY_FIELD = "deleteUsers";

	// Stays null when not configured; getLogic maps that to an empty Optional and otherwise passes
	// only the flag's context data name.
	@PluginProperty(description = "If configured, only users with the configured flag set to <code>true</code> are "
			+ "synchronised. After successful synchronisation, this task modifies the user in the source user store by "
			+ "setting the sync flag to <code>false</code>.",
			optional = true)
	@GroupProperty(groupIdentifier = DATA_SELECTION_GROUP)
	private BooleanContextDataItemNameConfig syncFlag;
	// Key for reading syncFlag in the validator; also names the property the violation is reported
	// on.
	private static final String SYNC_FLAG_FIELD = "syncFlag";

	// settings for transformation
	@PluginListProperty(description = "Lists data transformers applied in order of definition to transform the imported data.<ul>"
			+ " <li>The username is available as attribute \"username\".</li>"
			+ " <li>The roles are available as attribute \"roles\".</li>"
			+ " <li>The authentication method is available as attribute \"authMethod\".</li>"
			+ " <li>Context data attributes of the source user are handed over to the transfomers. "
			+ "These attributes are not used by all transformers. Check the transformer documentation to learn "
			+ "if and how they can be used.</li></ul>", optional = true)
	@GroupProperty(groupIdentifier = DATA_TRANSFORMATION_GROUP)
	@Singular
	private List<DataTransformer> dataTransformers;

	// advanced sync settings
	@BooleanProperty(description = "If enabled, the task is not stopped when an error occurs while inserting, "
			+ "updating, or deleting a user in the target user store. A warning is logged in this case."
			+ "<p>Errors related to reading users from the source user store are not recoverable "
			+ "and cause the task to fail even if this option is enabled.</p>",
			defaultValue = "false",
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean continueOnErrors;

	// Called through @ConfigurationValidator; validationEnvironment is not used. The checks throw
	// on the first violation, so a configuration with both problems reports only the sync flag
	// one.
	@ConfigurationValidator
	static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment environment,
			ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		checkDeleteDisabledIfSyncFlagConfigured(config, environment, context);
		verifyIsSufficientlyCapableTargetUserStore(config, environment, context);
	}

	// Compares the values in effect for the given environment and context. Example: syncFlag set
	// and deleteUsers left at its default of true gives a violation; the same flag with
	// deleteUsers set to false passes.
	private static void checkDeleteDisabledIfSyncFlagConfigured(PluginConfiguration config,
			ConfigurationEnvironment environment, ConfigurationContext context)
			throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		// A non-null result only means a sync flag plugin is configured; its own settings are not
		// inspected here.
		PluginConfiguration syncFlag = PluginPropertyValueReader.effectivePluginPropertyValue(
				config, SYNC_FLAG_FIELD, environment, context);
		// The && short-circuits, so deleteUsers is only read when a flag exists.
		if (syncFlag != null && BooleanPropertyValueReader.effectiveBooleanPropertyValue(
				config, DELETE_USERS_PROPERTY_FIELD, environment, context)) {
			// Reported against syncFlag rather than deleteUsers, so the error points at the flag
			// property.
			throw new PropertyConstraintViolationException(
					SYNC_FLAG_FIELD,
					config,
					environment,
					context,
					"Sync flag cannot be used when the task is configured to delete users in the target user store, "
							+ "as deletions based on incremental changes will yield incorrect results.");
		}
	}

	// Asks UserStoreValidations whether the configured target plugin provides both the inserting
	// and the deleting store API; the field declaration alone cannot enforce this.
	private static void verifyIsSufficientlyCapableTargetUserStore(PluginConfiguration config,
			ConfigurationEnvironment environment, ConfigurationContext context) throws ConfigurationException {
		// Reads the nested plugin configuration, not a store instance; the plugin class is only
		// resolved inside ensureStoreApi.
		PluginConfiguration userStoreConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config,
				TARGET_USER_STORE_FIELD, environment, context);
		// A false result (capability missing) and an InitializeException (class not loadable) both
		// end as a PropertyConstraintViolationException on targetUserStore, so callers see one
		// exception type.
		try {
			if (!UserStoreValidations.get().ensureStoreApi(userStoreConfig, InsertingUserStoreProvider.class,
					DeletingUserStoreProvider.class)) {
				throw new PropertyConstraintViolationException(
						TARGET_USER_STORE_FIELD,
						config,
						environment,
						context,
						"The configured user store must support insert and delete.");
			}
		} catch (InitializeException e) {
			// The message carries the configured plugin class name and the cause's message, and e
			// is chained as the cause.
			throw new PropertyConstraintViolationException(
					TARGET_USER_STORE_FIELD,
					config,
					environment,
					context,
					"Could not load class \"" + userStoreConfig.getPluginClassName()
							+ "\" of configured user store plugin: " + e.getMessage(),
					e);
		}
	}


	// Each call builds a new UserSyncTaskLogic and calls getUserStore on both providers again.
	@Override
	public Task getLogic() {
		// Arguments are positional: the five booleans from importRoles to deleteUsers must stay in
		// the order the UserSyncTaskConfigValues constructor expects, since swapping two still
		// compiles. An unset syncFlag becomes Optional.empty(); a set one becomes an Optional of
		// its context data name.
		return new UserSyncTaskLogic(new UserSyncTaskConfigValues(
				sourceUserStore.getUserStore(), targetUserStore.getUserStore(), attributeMappings, importRoles,
				importAuthMethod, insertUsers, updateUsers, deleteUsers,
				Optional.ofNullable(syncFlag)
						.map(BooleanContextDataItemNameConfig::getContextDataName),
				new ContextDataTransformationService(dataTransformers),
				continueOnErrors));
	}
}
