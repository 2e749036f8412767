/*
 * Drives the config editor's own classes against a copy of the demo instance's configuration, one
 * job per test, without a browser. Before each test the temp directory gets the example YAML, the
 * iam system properties are pointed at it, and the shared ConfigLoader loads it as the active
 * configuration. The listener records each loaded event in order, so index 0 is always that active
 * configuration and index 1 is whatever a test loads next. Tests edit the container returned by
 * active(), and the property helper builds editor properties whose setValue writes through to the
 * plugin configuration.
 */
package com.taldezo.iam.plugin.configeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.config.manipulator.OnDisplayNameConflict;
import com.taldezo.iam.plugin.config.manipulator.SnippetImportResult;
import com.taldezo.iam.plugin.configeditor.command.ChangePropertyConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.command.CreateNewUnconnectedPluginConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.ConfigurablePropertyFactory;
import com.taldezo.iam.plugin.configeditor.data.PluginConfigurationFormItem;
import com.taldezo.iam.plugin.configeditor.ui.DownloadConfigurationResource;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModel;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModelSerializer;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizerService;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.application.service.IncludeAllFilter;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's jobs on the example configuration, through the classes its dialogs and fields call:
 * adding, connecting and removing a plugin, a working copy, download and upload, a snippet import,
 * the flow view's model and a testlet.
 */
class ConfigEditorJobsTest {

	/**
	 * An instance field, so JUnit gives every test method a fresh directory; the working copy test
	 * relies on this when it expects exactly one file.
	 */
	@TempDir
	Path dir;

	private final ConfigLoader loader = new ConfigLoader();
	/**
	 * Events in arrival order: the setup's active load is element 0, and a detached load made
	 * inside a test becomes element 1.
	 */
	private final List<ConfigurationLoadListener.ConfigurationLoadedEvent> loaded = new ArrayList<>();
	/**
	 * Load failures are collected rather than thrown, so a test can assert afterwards that an
	 * upload loaded without any.
	 */
	private final List<Exception> failures = new ArrayList<>();

	@BeforeEach
	void activeConfiguration() throws Exception {
		// The loader reads the configuration from the temp directory named by the properties
		// below, so every test edits a private copy and never the example file itself.
		Files.copy(Path.of("example-config/instances/demo/iam-config.yaml"), dir.resolve("iam-config.yaml"));
		System.setProperty("iam.config", dir.resolve("medusa-configuration.xml").toString());
		System.setProperty("iam.config.format", "yaml");
		System.setProperty("iam.rootdir", dir.toString());
		System.setProperty("iam.workdir", dir.toString());
		System.setProperty("iam.instance.name", "demo");
		System.setProperty("iam.internal.properties.initialized", "true");
		loader.addConfigurationLoadListener(new ConfigurationLoadListener() {
			@Override
			public void newConfigurationLoaded(ConfigurationLoadedEvent event) {
				loaded.add(event);
			}

			@Override
			public void failedToLoadConfig(FailedToLoadConfigurationEvent event) {
				failures.add(event.getException());
			}
		});
		// If this load fails, the exception lands in failures and loaded stays empty, so the first
		// active() call in a test throws IndexOutOfBoundsException instead of a clearer message.
		loader.loadActiveConfig();
	}

	/**
	 * Always the handler of the first event, so repeated calls within a test reach the container
	 * that the setup loaded and that earlier steps edited.
	 */
	private ConfigContainer active() {
		return loaded.get(0).getHandler();
	}

	@Test
	void aPluginIsAddedConnectedAndRemoved() throws Exception {
		PluginConfigurationDictionary dictionary = active().getDictionary();
		// The root plugins' display names define what counts as unconnected, meaning not reachable
		// from any of these roots.
		Set<String> roots = IamModuleConfigRoot.getRootPluginDisplayNames();
		MutablePluginConfiguration pool = new DefaultPluginConfiguration("Test Pool", JdbcConnectionPool.class.getName());
		new CreateNewUnconnectedPluginConfigurationCommand(dictionary, pool).execute();
		assertTrue(dictionary.getUnconnectedItems(roots).contains(pool));

		MutablePluginConfiguration persister = dictionary.getByDisplayName("Administrator Persister");
		// Pointing the persister's sqlDataSource at the new pool connects the pool and leaves the
		// pool it referred to before without a user, which the next two assertions check in turn.
		ChangePropertyConfigurationCommand.builder().property(property(persister, "sqlDataSource")).newValue(pool).build().execute();
		assertFalse(dictionary.getUnconnectedItems(roots).contains(pool));
		MutablePluginConfiguration replaced = dictionary.getByDisplayName("H2 Database (Administrators)");
		assertTrue(dictionary.getUnconnectedItems(roots).contains(replaced));

		// what the delete dialog's command runs for "delete all contained plugins"
		dictionary.removePluginConfigurationAndUnusedContainedPlugins(roots, Set.of(replaced), false);
		assertEquals(null, dictionary.getByDisplayName("H2 Database (Administrators)"));
	}

	@Test
	void thePluginFormShowsThePluginTypeAndRenamesThePlugin() {
		// The form item wraps the plugin configuration itself, so writing a form property changes
		// the dictionary directly without a separate save.
		PluginConfigurationFormItem form = new PluginConfigurationFormItem(active().getDictionary().getByDisplayName("H2 Database (Administrators)"));
		// PROPERTY_DISPLAYNAME yields the plugin type's label, not the configured name; the
		// configured name sits behind PROPERTY_IDENTIFIER, which is why setting that one renames
		// the plugin.
		assertEquals("JDBC Connection Pool", form.getItemProperty(PluginConfigurationFormItem.PROPERTY_DISPLAYNAME).getValue());
		form.getItemProperty(PluginConfigurationFormItem.PROPERTY_IDENTIFIER).setValue("Administrator Database");
		assertEquals(JdbcConnectionPool.class.getName(),
				active().getDictionary().getByDisplayName("Administrator Database").getPluginClassName());
	}

	@Test
	void aWorkingCopyIsSavedWithItsCommentAndLoaded() throws Exception {
		// the save reports to the editor's page
		UI page = new UI() {
			@Override
			protected void init(VaadinRequest request) {
			}
		};
		UI.setCurrent(page);
		// The history item must be added before the save so that its comment is written into the
		// file; the check then reads the last history entry of the written copy.
		active().getDictionary().addHistoryItem(new ConfigHistoryItem("admin", new Date(), "working copy one"));
		active().saveWorkingCopy(loader.getWorkingCopyDirectory(), ConfigFormat.YAML_FORMAT);

		File[] copies = new File(loader.getWorkingCopyDirectory()).listFiles();
		assertEquals(1, copies.length);
		assertEquals("working copy one", PluginFramework.getTranslatedConfigReader(ConfigFormat.YAML_FORMAT)
				.loadConfig(copies[0]).getHistory().getLast().getComment());
		// With the last flag false the file stays on disk, unlike the upload test where true makes
		// the loader delete the loaded file.
		loader.loadDetachedConfig(copies[0], ConfigFormat.YAML_FORMAT, false, false);
		assertEquals(ConfigurationLoadListener.ConfigType.DETACHED, loaded.get(1).getConfigType());
		assertTrue(copies[0].exists());
		assertEquals("Saved working copy.", ((Notification) page.getExtensions().iterator().next()).getCaption());
	}

	@Test
	void theDownloadIsTheConfigurationAndItsUploadLoadsAndIsDeleted() throws Exception {
		Path upload = dir.resolve("upload.yaml");
		// The resource takes suppliers for the container and the filter, so the stream reflects
		// the configuration at download time; try-with-resources closes it once it has been copied
		// to the upload file.
		try (InputStream download = new DownloadConfigurationResource(this::active, IncludeAllFilter::new).getStreamSource().getStream()) {
			Files.copy(download, upload);
		}
		assertTrue(Files.readString(upload).contains("displayName: H2 Database (Administrators)"));

		// Loading with the last flag true consumes the upload: the file is gone afterwards, while
		// its configuration is the second event.
		loader.loadDetachedConfig(upload.toFile(), ConfigFormat.YAML_FORMAT, false, true);
		assertEquals(List.of(), failures);
		assertTrue(loaded.get(1).getHandler().getDictionary().getByDisplayName("adminapp") != null);
		assertFalse(Files.exists(upload));
	}

	@Test
	void aSnippetIsImportedAndConnected() throws Exception {
		// The snippet adds a plugin whose display name "TA Message Flow" already exists in the
		// demo configuration and appends it to transaction-approval's flows list. With RENAME the
		// import gives it the name "TA Message Flow-1", under which it is looked up below.
		Path snippet = Files.writeString(dir.resolve("snippet.yaml"), """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamSnippet
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: ta-flow-plain
				    displayName: TA Message Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				modifications:
				  - connectToList:
				      source: ta-flow-plain
				      destination: transaction-approval
				      destinationType: com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp
				      property: flows
				""");
		// the import works on a written copy of the edited configuration, as the editor does
		Path base = dir.resolve("import-base.yaml");
		PluginConfigurationDictionaryUtils.atomicWriteDictionaryToFile(active().getDictionary(), ConfigFormat.YAML_FORMAT, base);
		SnippetImportResult result = ConfigEditorApplication.createManipulationService(base.toFile(), active().getDictionary())
				.importConfigurationSnippet(snippet, OnDisplayNameConflict.RENAME, Optional.empty());
		assertFalse(result.hasFailures());
		// The import returns a new dictionary and does not change the container; updateDictionary
		// installs it so that later getDictionary calls see the imported plugin.
		active().updateDictionary(result.dictionary());

		MutablePluginConfiguration imported = active().getDictionary().getByDisplayName("TA Message Flow-1");
		List<?> flows = (List<?>) property(active().getDictionary().getByDisplayName("transaction-approval"), "flows").getValue();
		// connectToList appends, so the imported plugin must be the last element of the flows
		// list.
		assertEquals(imported, flows.get(flows.size() - 1));
	}

	@Test
	void theFlowViewModelHasTheFlowsStepsBetweenStartAndEnd() throws Exception {
		PluginConfiguration flow = active().getDictionary().getByDisplayName("TA Message Flow");
		// The service builds the model from the configured flow plugin, and the serializer turns
		// it into the JSON text handed to the client-side visualizer.
		String json = new FlowVisualizationModelSerializer(new FlowVisualizerService(ConfigurationEnvironment.common(),
				ConfigurationContext.defaultContext()).createModel(flow)).convertToJson();
		assertTrue(json.contains("\"title\" : \"TA Message Flow\""), json);
		int start = json.indexOf("\"Start\"");
		int identify = json.indexOf("TA Identify User");
		int end = json.indexOf("\"End\"");
		// The order is checked by text position: the JSON begins with "{", so start > 0 also rules
		// out indexOf's -1, and each later marker must follow the one before it.
		assertTrue(start > 0 && identify > start && end > identify, json);
	}

	@Test
	void aSelectionOptionWithoutStepsLeadsOnToEnd() {
		var noSteps = new FlowVisualizationModel.Flow(List.of());
		// A selection step with one option whose flow is empty, so the serializer must link that
		// option directly to the model's End node.
		var selection = new FlowVisualizationModel.SelectionStep("Choose", List.of(new FlowVisualizationModel.SelectionOption("Skip", noSteps)),
				Optional.empty(), false, Optional.empty(), Optional.empty(), Optional.empty(), List.of(), List.of(), false);
		String json = new FlowVisualizationModelSerializer(new FlowVisualizationModel("flow", "Flow", ConfigurationEnvironment.common(),
				ConfigurationContext.defaultContext(), new FlowVisualizationModel.Flow(List.of(selection)))).convertToJson();
		// keys: Start 0, Choose 1, the option Skip 2, End 3
		assertTrue(json.replaceAll("\\s", "").contains("{\"from\":2,\"to\":3}"), json);
	}

	@Test
	void theDatabaseTestletReportsAReachableAndAnUnreachableDatabase() throws Exception {
		MutablePluginConfiguration pool = active().getDictionary().getByDisplayName("H2 Database (Administrators)");
		// An in-memory H2 URL can be opened inside the test JVM, so the database testlet succeeds.
		property(pool, "url").setValue("jdbc:h2:mem:testlet");
		assertEquals(Testlet.TestletResult.TestResult.SUCCESSFUL, runTestlet(pool).getResultType());

		// A TCP URL where the test expects no server to answer, so the connection fails and the
		// testlet reports FAILED instead of throwing.
		property(pool, "url").setValue("jdbc:h2:tcp://localhost:1/none");
		assertEquals(Testlet.TestletResult.TestResult.FAILED, runTestlet(pool).getResultType());
	}

	/**
	 * The database testlet hangs off the pool's password property. Its required properties are
	 * asserted before performTest runs, so a missing prerequisite fails the test here rather than
	 * appearing as a FAILED result.
	 */
	private static Testlet.TestletResult runTestlet(MutablePluginConfiguration pool) throws Exception {
		Testlet testlet = property(pool, "password").getTestlet();
		assertTrue(testlet.areRequiredPropertiesConfigured(pool, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext()));
		return testlet.performTest(pool, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext());
	}

	/**
	 * Builds the editor's full property list for the plugin on every call and picks the one with
	 * the given config name; an unknown name throws NoSuchElementException. The returned property
	 * writes through to the plugin configuration, as the testlet test shows.
	 */
	private static ConfigurableProperty property(MutablePluginConfiguration pc, String name) throws Exception {
		return ConfigurablePropertyFactory.getInstance()
				.createProperties(pc, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext()).stream()
				.filter(p -> p.getConfigPropertyName().equals(name)).findFirst().orElseThrow();
	}
}
