/*
 * Imports XML command files from a configured directory into a user store, as a configurable
 * plugin task. The plugin framework injects the annotated fields, `checkConfigConstraints` ensures
 * the user store can both insert and delete users, and `afterConfigActivation` copies the settings
 * into a fresh `ConfigBean` along with a version-specific importer, then publishes the bean.
 * `executeInternal` needs that bean. It lists the readable regular files in name order and passes
 * each one to the bean's importer while advancing progress. Whatever the outcome, it moves each
 * file into the processed directory under a timestamp-and-UUID prefix. The importer receives the
 * same bean and the task's stop flag, so the two share settings and stop state.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.application.configuration.store.user.DeletingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.InsertingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.core.misc.util.datatransformer.DataTransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.TokenImportHandler;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImporter;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImporterException;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.v1.XmlFileImporterV1;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.v2.XmlFileImporterV2;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(displayName = "XML File Importer Task", description = """
	A task that parses all XML command files found in a given input directory and manipulates the Airlock IAM DB accordingly.\
	<p>Notes on error handling:</p><ul><li>There is no way to roll back changes that have already been applied to the database before an error occurs.</li><li>How the task proceeds in case of an error can be configured with the 'Abort Import On Transformer Error' and 'General Error Handling' settings.</li></ul>\
	""")
@SuppressFBWarnings(value = "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@NoArgsConstructor
public class XmlFileImporterTask extends AbstractTask implements TaskConfig
{
	private static final ELogger LOGGER = ELoggerFactory.getLogger(XmlFileImporterTask.class);
	/**
	 * The pattern gives digits for year, month, day, then underscore, then hour, minute, second.
	 * Prefixes built from it therefore sort by time when file names are compared as text.
	 * FastDateFormat instances can be shared across threads, so one static formatter is enough.
	 */
	private static final FastDateFormat DF = FastDateFormat.getInstance("yyyyMMdd_HHmmss");

	/**
	 * Read only through the ConfigBean copy by `findInputFiles`, which lists this directory's
	 * immediate entries.
	 */
	@FileProperty(exampleValues = "/opt/examplevendor/airlock/import/incoming", optional = false,
		description = "The directory where the command files can be read from.",
		assureExistence = true, assureReadable = true, isDirectory = true)
	private File inputDirectory;

	/**
	 * Each handled input file is moved here by `executeInternal`, renamed with a time and UUID
	 * prefix.
	 */
	@FileProperty(exampleValues = "/opt/examplevendor/airlock/import/processed", optional = false,
		description = """
			The directory where processed command files are copied to. \
			If processing a file has not completed - because of an external interrupt or an exception during processing - the file is moved anyway.""",
		assureExistence = true, assureWritable = true, isDirectory = true)
	private File processedDirectory;

	/**
	 * Only the `UserStore` returned by `getUserStore()` reaches the bean. The validator rejects
	 * providers that are not both inserting and deleting providers.
	 */
	@PluginProperty(description = "The user store plugin used to update user data and to import new users.", optional = false)
	private UserStoreProvider userStore;
	/**
	 * Must equal the field name above, because the validator finds the property by this string.
	 */
	private static final String USER_STORE_FIELD = "userStore";

	/**
	 * Paired with `usernamePattern`: each is mandatory unless the other is set, and the two may
	 * not be combined, so exactly one of them must be configured.
	 */
	@PluginProperty(description = "Used for creating usernames when importing new users.", optional = true,
		mandatoryUnless = USERNAME_PATTERN, notCombinableWith = USERNAME_PATTERN)
	private UserIdentityGenerator usernameGenerator;
	/**
	 * Must match the field name `usernameGenerator`, because the `usernamePattern` annotation
	 * refers to the property through this constant.
	 */
	private static final String USERNAME_GENERATOR = "usernameGenerator";

	@StringProperty(description = """
		If the username should be deduced from the XML attributes instead of being generated the pattern may be defined by specifying the attribute names in a shell like syntax.""",
		optional = true, mandatoryUnless = USERNAME_GENERATOR, notCombinableWith = USERNAME_GENERATOR,
		exampleValues = {"${contractId}", "${givenname}.${surname}"})
	private String usernamePattern;
	/**
	 * Must match the field name `usernamePattern`, because the `usernameGenerator` annotation
	 * refers to the property through this constant.
	 */
	private static final String USERNAME_PATTERN = "usernamePattern";

	/**
	 * Copied unchanged into the bean; any interpretation happens in the importer.
	 */
	@StringProperty(description = """
		One attribute in the XML UserInfo can have the special meaning of setting the user as <i>locked</i> in Airlock IAM. \
		Here the attributeId of this attribute can be configured. \
		This attribute will not any more be available for the context-data. \
		The user is locked if an attribute with the configured name having a value other than <tt>true</tt> is present in the XML record. \
		The feature cannot be used to unlock a locked user.""",
		optional = true, exampleValues = {"valid", "active", "validityId"},
		defaultValue = "valid")
	private String userNotLockedAttribute;

	/**
	 * Passed to the bean as the same list, so the configured order is kept.
	 */
	@StringListProperty(description = """
		<p>This lists the UserInfo attribute names (as seen in the XML file) that are (in combination) unique to a user. \
		So, if an existing user shares all these values with a UserInfo record, the existing user is considered to be the user in the UserInfo and the existing user is processed. \
		If not all these attributes match, a new user is created. \
		The id/keys are mapped to context data keys for comparison. Thus, the values must be contained in the context data container of the existing user.</p>\
		<p>Users with missing User Identifiers are skipped.</p>\
		<p>If there are multiple records with identical User Identifiers in the same XML File, the corresponding user is updated multiple times.<p>""",
		displayName = "User Identifiers", optional = false, exampleElements = {"contractId", "personId", "buId"})
	private List<String> userIdentifiers;
	/**
	 * Holds the same text as the `displayName` literal on the property above.
	 */
	private static final String USER_IDENTIFIERS_DISPLAY_NAME = "User Identifiers";

	/**
	 * Converted to a HashSet during activation, so duplicate names collapse and the configured
	 * order is not kept.
	 */
	@StringListProperty(description = """
		<p>This lists the mandatory UserInfo attributes that must be present in the XML file to insert/update the user.</p>\
		<p>Users with missing Required User Info Attributes are skipped.</p>""",
		displayName = REQUIRED_USER_INFO_ATTRIBUTES_DISPLAY_NAME, optional = true, exampleElements = {"authenticationId", "personId", "buId"})
	private List<String> requiredUserInfoAttributes;

	/**
	 * Package-visible constant that supplies the `displayName` of the property above.
	 */
	static final String REQUIRED_USER_INFO_ATTRIBUTES_DISPLAY_NAME = "Required User Info Attributes";

	/**
	 * During activation, each entry becomes one `ContextMapping` carrying its XML attribute id,
	 * context data key and new-users-only flag.
	 */
	@PluginListProperty(description = """
		The XML UserInfo/Attribute/Ids can be mapped to specific UserContextData keys. \
		If an XML UserInfo/Attribute/Id should be added to the user's context data using the same key, you have to \
		add an identity mapping. If no mapping for a given key is present, the key/value pair is not added to the user's context data.""",
		optional = true)
	private List<UserInfoMapping> userInfoMapping;

	/**
	 * Handed to the bean as the configured list, and the order is kept.
	 */
	@PluginListProperty(description = "The Data Transformers to be applied in order of definition to transform the user's context data.", optional = true)
	private List<DataTransformer> dataTransformers;

	@BooleanProperty(description = """
		If enabled, the XML import is aborted if any of the configured Data Transformers is not able to transform an input value, possibly due to a parsing error. \
		Otherwise the user is skipped and a warning is logged.""",
		optional = true, defaultValue = "false", displayName = ABORT_IMPORT_ON_TRANSFORMER_ERROR)
	private boolean abortImportOnTransformerError;
	public static final String ABORT_IMPORT_ON_TRANSFORMER_ERROR = "Abort Import On Transformer Error";

	/**
	 * Copied into the bean; the importer reads it from there.
	 */
	@EnumProperty(
		description = """
			Defines how errors during the processing of individual users are handled. \
			<ul><li><b>Skip User and continue File Importer Task:</b> Log the error, skip the user and continue with the remaining users. \
			</li><li><b>Stop XML File Importer Task:</b> Log the error and abort the task.</li></ul>\
			The following cases are covered by other error handling mechanisms and not affected by this property:<ul>\
			<li>Users with missing 'User Identifiers' are skipped.</li>\
			<li>Users with missing 'Required User Info Attributes' are skipped.</li>\
			<li>Transformer errors are handled according to the 'Abort Import On Transformer Error' setting.</li></ul>""",
		optional = true, displayName = GENERAL_ERROR_HANDLING, defaultValue = "ABORT"
	)
	private BehaviorUponError generalErrorHandling;
	public static final String GENERAL_ERROR_HANDLING = "General Error Handling";

	/**
	 * Copied into the bean as the same map, keyed by token type.
	 */
	@PluginMapProperty(
		description = "Token types can be mapped to specific token handlers that know how to handle the given token type.",
		optional = true
	)
	private Map<String, TokenImportHandler> tokenHandlerMapping;


	/**
	 * Chooses which importer class `afterConfigActivation` instantiates.
	 */
	@EnumProperty(description = """
		Controls, which version of XML files will be processed. Valid values of this property are: \
		<ul> \
		<li><b>VERSION_1_0</b>: The import file contains a single 'command' tag as root element. Only the 'updateusers' command is supported.</li>\
		<li><b>VERSION_2_0</b>: The import file contains a single 'commands' tag as root element, which contains nested 'command' elements. 'updateusers' and 'deleteusers' commands are supported.</li>\
		</ul>""", optional = true, defaultValue = "VERSION_2_0")
	private FileVersion fileVersion;

	/**
	 * Boxed value, copied into the bean's primitive `passwordOrderFlagForNewUsersEnabled`.
	 */
	@BooleanProperty(description = "If enabled, the password order flag of users that are newly created during the import process is set.", optional = true, defaultValue = "true")
	private Boolean orderPasswords;

	@PluginListProperty(description = "The context data uniqueness checks to be performed when importing user context data values.", optional = true)
	private List<ContextDataUniquenessCheck> contextDataUniquenessChecks;

	@BooleanProperty(description = """
		If enabled, XML commands with attribute elements containing an 'xsi:nil=true' (XSD xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance") attribute result in deleting the corresponding user's context data value. \
		If not enabled, deleting context data values is generally disabled, and requests for deleting context values will be ignored.""",
		optional = true, defaultValue = "false")
	private boolean allowDeletingContextData;

	/**
	 * Stored in the bean under the different name `logDeleteNonExistingUserWarning`.
	 */
	@BooleanProperty(description = """
		If enabled, a warning is logged when a command for deleting an non-existing user is skipped.""",
		optional = true, defaultValue = "true", displayName = "Warn 'Deletion Skipped'")
	private boolean warnDeletionSkipped;


	/**
	 * Replaced as a whole on each activation. Being volatile, a bean published by the activating
	 * thread is visible to the thread running `executeInternal`.
	 */
	@Getter
	private volatile ConfigBean config;


	/**
	 * Sets the fields directly and builds no ConfigBean. `afterConfigActivation` must still run
	 * before `executeInternal`, or execution throws IllegalStateException.
	 */
	@Builder
	public XmlFileImporterTask(final File inputDirectory, final File processedDirectory, final UserStoreProvider userStore,
		final UserIdentityGenerator usernameGenerator, final String usernamePattern, final String userNotLockedAttribute,
		final List<String> userIdentifiers, final List<String> requiredUserInfoAttributes,
		final List<UserInfoMapping> userInfoMapping, final List<DataTransformer> dataTransformers,
		final boolean abortImportOnTransformerError, final BehaviorUponError generalErrorHandling,
		final Map<String, TokenImportHandler> tokenHandlerMapping, final FileVersion fileVersion, final Boolean orderPasswords,
		final List<ContextDataUniquenessCheck> contextDataUniquenessChecks, final boolean allowDeletingContextData,
		final boolean warnDeletionSkipped)
	{
		this.inputDirectory = inputDirectory;
		this.processedDirectory = processedDirectory;
		this.userStore = userStore;
		this.usernameGenerator = usernameGenerator;
		this.usernamePattern = usernamePattern;
		this.userNotLockedAttribute = userNotLockedAttribute;
		this.userIdentifiers = userIdentifiers;
		this.requiredUserInfoAttributes = requiredUserInfoAttributes;
		this.userInfoMapping = userInfoMapping;
		this.dataTransformers = dataTransformers;
		this.abortImportOnTransformerError = abortImportOnTransformerError;
		this.generalErrorHandling = generalErrorHandling;
		this.tokenHandlerMapping = tokenHandlerMapping;
		this.fileVersion = fileVersion;
		this.orderPasswords = orderPasswords;
		this.contextDataUniquenessChecks = contextDataUniquenessChecks;
		this.allowDeletingContextData = allowDeletingContextData;
		this.warnDeletionSkipped = warnDeletionSkipped;
	}


	/**
	 * Run by the plugin framework during configuration validation, not by code in this class.
	 */
	@SuppressWarnings({"TypeParameterUnusedInFormals",
		"unused" // hook for error checking callback
	})
	@ConfigurationValidator
	static void checkConfigConstraints(final PluginConfiguration config, final ConfigurationEnvironment configurationEnvironment,
		final ConfigurationContext context,
		final Environment environment) throws ConfigurationException
	{
		// Both checks inspect the same property. Failing either one throws ConfigurationException
		// with its message, so the task accepts only a user store that can both insert and delete.
		PluginPropertyValueReader.assurePluginTypeInProperty(InsertingUserStoreProvider.class,
			"This importer task requires a user store plugin that can insert users.", config, configurationEnvironment, context, USER_STORE_FIELD);
		PluginPropertyValueReader.assurePluginTypeInProperty(DeletingUserStoreProvider.class,
			"This importer task requires a user store plugin that can delete users.", config, configurationEnvironment, context, USER_STORE_FIELD);

	}


	/**
	 * Invoked after the configuration becomes active. It builds the complete runtime bean before
	 * assigning it, so executions never see a half-filled bean.
	 */
	@AfterConfigActivation
	void afterConfigActivation() throws InitializeException
	{
		final ConfigBean cb = new ConfigBean();
		cb.setUsernamePattern(usernamePattern);
		cb.setUsernameGenerator(usernameGenerator);

		cb.setInputDirectory(inputDirectory);
		cb.setTokenHandlerMapping(tokenHandlerMapping);

		// Swaps the default `List.of()`, which cannot be modified, for a mutable list so the loop
		// below can append to it.
		cb.setMappingXmlToContext(new ArrayList<>());
		cb.setContextDataTransformers(dataTransformers);
		cb.setAbortImportOnTransformerError(abortImportOnTransformerError);
		cb.setUserIdentifiers(userIdentifiers);

		cb.setRequiredUserInfoAttributes(Sets.newHashSet(requiredUserInfoAttributes));

		// Builds the XML-to-context mappings in configured order; for example, two configured
		// mappings give two `ContextMapping` records in the same order.
		for (final UserInfoMapping singleMapping : userInfoMapping)
		{
			cb.getMappingXmlToContext().add(
				new ContextMapping(
					singleMapping.getXmlAttributeId(),
					singleMapping.getContextDataKey(),
					singleMapping.getOnlyImportForNewUsers()));
		}
		cb.setProcessedDirectory(processedDirectory);

		cb.setUserNotLockedAttribute(userNotLockedAttribute);

		// Resolves the provider to its `UserStore` once, at activation.
		cb.setUserStore(userStore.getUserStore());

		cb.setPasswordOrderFlagForNewUsersEnabled(orderPasswords);
		cb.setContextDataUniquenessChecks(contextDataUniquenessChecks);

		cb.setAllowDeletingContextData(allowDeletingContextData);
		cb.setLogDeleteNonExistingUserWarning(warnDeletionSkipped);

		cb.setGeneralErrorHandling(generalErrorHandling);

		// Every other setting is set before this point because the importer receives the bean
		// itself and reads its settings from it. The importer also gets the task's stop flag. A
		// constant not listed below reaches the default branch and fails activation with
		// InitializeException.
		switch (fileVersion)
		{
			case VERSION_1_0:
				cb.setImporter(new XmlFileImporterV1(cb, getShouldStopBooleanObject()));
				break;
			case VERSION_2_0:
				cb.setImporter(new XmlFileImporterV2(cb, getShouldStopBooleanObject()));
				break;
			default:
				throw new InitializeException("Unsupported fileVersion: " + fileVersion);
		}

		// Publishing through the volatile field is the last step, so a failed activation leaves
		// the earlier bean in place.
		this.config = cb;
	}


	/**
	 * Synchronized so two runs on the same instance never process the input directory at the same
	 * time.
	 */
	@Override
	public synchronized void executeInternal() throws RuntimeException
	{
		// Guards against running before a successful activation.
		if (config == null)
		{
			throw new IllegalStateException("Configuration not Initialized.");
		}
		// A local copy keeps one run on a single bean, even if reactivation replaces `config`
		// mid-run.
		final ConfigBean currentConfig = config;

		final List<File> inputFiles = findInputFiles(currentConfig);
		// Listing the files counts as the first 5 percent; per-file steps then add up to at most
		// 95.
		setProgressPercentage(5);
		for (final File file : inputFiles)
		{
			// Checked before each file, so a stop request only takes effect between files. Files
			// not yet handled stay in the input directory, and progress never reaches 100 for that
			// run.
			if (checkShouldStop())
			{
				LOGGER.info(getLogType(), "executeTask() - task stopped externally.");
				return;
			}

			try
			{
				// Delegates all parsing and user-store changes for the file to the
				// version-specific importer chosen at activation.
				currentConfig.getImporter().processCommandFile(file);
				// Integer division spreads 90 points across the files, starting from 5. For
				// example, 7 files give 12 each, reaching 89, and the end of the task then sets 100. With
				// more than 90 files the step is 0 and progress stays at 5 until the end. Only
				// successfully processed files advance progress. The loop does not run for an
				// empty list, so the size is never 0 here.
				setProgressPercentage(getProgressPercentage() + 90 / inputFiles.size());
				LOGGER.info(getLogType(), "executeTask() - xml file successfully processed " + file.getAbsolutePath());
			}
			catch (final XmlFileImporterException e)
			{
				// Only XmlFileImporterException is caught. The task logs it at info level and
				// continues with the next file. Other runtime exceptions leave the loop after the
				// finally block has moved the file.
				LOGGER.info(getLogType(), "executeTask() - error while processing xml file " + file.getAbsolutePath(), e);
			}
			finally
			{
				// the file is moved to the processed directory whether or not processing succeeded
				final File processedFile = new File(currentConfig.getProcessedDirectory(),
					DF.format(new Date()) + "-" + UUID.randomUUID().toString() + '-' + file.getName());
				// The time and UUID prefix gives every processed copy a distinct name, so
				// importing two files with the same name never collides in the processed
				// directory.
				try
				{
					Files.move(file, processedFile);
				}
				catch (final IOException e)
				{
					// A failed move is only logged. The file stays in the input directory and is
					// listed again by the next run.
					LOGGER.warn(getLogType(), "executeTask() - could not move xml file " +
						file.getAbsolutePath() + " to " + processedFile.getAbsolutePath(), e);
				}
			}
		}
		// Reached only when the loop finishes without a stop request; this jumps progress to 100
		// regardless of the integer-division remainder.
		setProgressPercentage(100);
	}


	/**
	 * Returns the readable regular files directly inside the input directory, sorted by name.
	 */
	private List<File> findInputFiles(final ConfigBean currentConfig)
	{
		final File inputDir = currentConfig.getInputDirectory();
		// `File.list()` returns null when the path is not a directory or an I/O error occurs; that
		// case yields an empty list, so the run processes nothing.
		String[] inputFilePaths = inputDir.list();
		final List<File> inputFiles = new ArrayList<>();
		if (inputFilePaths == null)
		{
			return inputFiles;
		}
		// Sorts by String order so the processing order is predictable. Uppercase sorts before
		// lowercase, so `B.xml` is handled before `a.xml`.
		Arrays.sort(inputFilePaths);
		for (final String filename : inputFilePaths)
		{
			final File f = new File(inputDir, filename);
			// Subdirectories and unreadable files are skipped without logging and are never moved.
			if (f.isFile())
			{
				if (f.canRead())
				{
					inputFiles.add(f);
				}
			}
		}

		return inputFiles;
	}


	/**
	 * The task object is its own logic, so the framework runs `executeInternal` on this same
	 * instance.
	 */
	@Override
	public Task getLogic()
	{
		return this;
	}


	public enum FileVersion
	{
		VERSION_1_0,
		VERSION_2_0
	}


	/**
	 * One XML attribute to context-data key mapping, as copied from the configured mappings during
	 * activation.
	 */
	public record ContextMapping(String xmlKey, String contextDataKey, boolean onlyImportForNewUsers)
	{
	}


	/**
	 * Runtime snapshot of the task settings that the importer reads. The list fields default to
	 * empty immutable lists, and activation replaces them.
	 */
	@Getter
	@Setter
	public static class ConfigBean implements XmlFileImportCommandHandlerConfig
	{
		private List<ContextMapping> mappingXmlToContext = List.of();
		private List<DataTransformer> contextDataTransformers = List.of();
		private boolean abortImportOnTransformerError;
		private UserIdentityGenerator usernameGenerator;
		private String usernamePattern;
		private UserStore userStore;
		private String userNotLockedAttribute;
		private List<String> userIdentifiers;
		private Set<String> requiredUserInfoAttributes;
		private Map<String, TokenImportHandler> tokenHandlerMapping;
		private File inputDirectory;
		private File processedDirectory;
		/**
		 * Set after the importer is created with this same bean, so the bean and its importer
		 * refer to each other.
		 */
		private XmlFileImporter importer;
		private boolean passwordOrderFlagForNewUsersEnabled;
		private List<ContextDataUniquenessCheck> contextDataUniquenessChecks = List.of();
		private boolean allowDeletingContextData;
		private boolean logDeleteNonExistingUserWarning;
		private BehaviorUponError generalErrorHandling;
	}

}
