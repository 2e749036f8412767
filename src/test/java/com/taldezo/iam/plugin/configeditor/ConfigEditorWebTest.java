/*
 * Starts the web server's main on a daemon thread with a generated instance that runs the h2 and
 * adminapp modules on free ports, using a copy of the example configuration. It then waits for the
 * Adminapp to report a successful activation. One test plays a browser that logs in, opens the
 * config editor and starts its Vaadin UI. The others list the installation's templates, activate a
 * changed configuration through the file watchers, and read a state file of another format
 * version. All tests share this one server and the static paths set up once.
 */
package com.taldezo.iam.plugin.configeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.admin.application.service.activation.ActivationStateWatcher;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ActivationState;
import com.taldezo.iam.core.misc.plugin.config.activation.ActivationStateName;
import com.taldezo.iam.core.misc.plugin.config.activation.FileConfigActivationMessenger;
import com.taldezo.iam.plugin.framework.misc.template.ConfigTemplateService;
import com.taldezo.iam.plugin.framework.misc.template.ConfigurationTemplate;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The config editor in the Adminapp as the start deploys it with the example configuration,
 * unlicensed (the editor and the Adminapp's recovery mode need no licence): the browser's requests
 * to the Vaadin servlet, the templates of the installation and an activation that the apps' file
 * watchers take up.
 */
class ConfigEditorWebTest {

	/**
	 * Text in the example configuration that is replaced by a URL with a free H2 port.
	 */
	private static final String EXAMPLE_JDBC_URL = "jdbc:h2:tcp://localhost:9001/iamdb";

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static Path config;
	private static String moduleUrl;

	@BeforeAll
	static void start() throws Exception {
		// A copy of the system properties is kept for stop to restore. Existing iam. properties
		// are removed so that none carries over into the server started here.
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.ADMINAPP_CLASSPATH.systemPropertyKey(), "");
		// Two free ports are taken, one for HTTP and one for the H2 TCP server named in the JDBC
		// URL.
		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,adminapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		// The copy points the database and the maintenance messages file at this instance instead
		// of the example one.
		config = Files.writeString(instance.resolve("iam-config.yaml"),
				Files.readString(Path.of("example-config/instances/demo/iam-config.yaml")).replace(EXAMPLE_JDBC_URL, jdbcUrl)
						.replace("instances/demo/maintenance-messages.properties", instance.resolve("maintenance-messages.properties").toString()));
		// Being a daemon thread, the server cannot keep the JVM alive once the tests end.
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		moduleUrl = "http://127.0.0.1:" + port + "/auth-admin";
		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.adminapp");
		// Polls the Adminapp's state file every 100 ms for up to 600 attempts, about 60 seconds,
		// until it exists and contains SUCCESS. On timeout the loop simply ends, and the tests
		// fail on their own checks.
		for (int attempt = 0; attempt < 600 && !(Files.isRegularFile(activationState) && Files.readString(activationState).contains("SUCCESS")); attempt++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() {
		// Restores the copy taken in start, including the removed iam. properties.
		System.setProperties(systemProperties);
	}

	@Test
	void anAdministratorOpensTheEditorFromTheAdminappAndTheActiveConfigurationLoadsAsPluginTree() throws Exception {
		// The cookie manager keeps the session cookie set by the login, so later requests from
		// this client count as logged in.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
		HttpResponse<String> anonymous = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/editConfig/")).build(),
				HttpResponse.BodyHandlers.ofString());
		// Without a session the editor answers with a redirect to the Adminapp's login page.
		assertEquals(302, anonymous.statusCode());
		assertTrue(anonymous.headers().firstValue("Location").orElseThrow().startsWith("/auth-admin/ui/app/login"));

		// Logs in through the public password check REST endpoint with a JSON body.
		HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/password/check"))
				.header("X-Same-Domain", "1").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"Admin-Demo-2026\"}")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, login.statusCode(), login.body());
		String adminapp = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/adminapp")).header("X-Same-Domain", "1").build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// The Adminapp's settings for this user have to enable the old config editor menu before
		// the editor page is requested.
		assertTrue(adminapp.contains("\"menuOldConfigEditor\":true"), adminapp);

		HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/editConfig/")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("v-app medusa configeditorapplication"), page.body());
		// the client part of the flow view
		assertTrue(page.body().contains("<script src=\"/auth-admin/VAADIN/flowviz/flow-visualizer.js\">"), page.body());
		assertTrue(browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/VAADIN/flowviz/flow-visualizer.js")).build(),
				HttpResponse.BodyHandlers.ofString()).body().contains("window.visualizeFlow = function (model, orientation)"));
		// the request with which the browser's Vaadin client starts the editor's UI
		HttpResponse<String> ui = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/editConfig/?v-1"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("v-browserDetails=1&theme=medusa&v-appId=editConfig&v-sh=1000&v-sw=1600"
						+ "&v-cw=1600&v-ch=1000&v-curdate=0&v-tzo=0&v-dstd=0&v-rtzo=0&v-dston=false&v-vw=1600&v-vh=1000"
						+ "&v-loc=" + moduleUrl + "/editConfig/&v-wn=editor")).build(), HttpResponse.BodyHandlers.ofString());
		// A body that reports the loaded configuration and names each application root shows that
		// the active configuration was read into the plugin tree.
		assertEquals(200, ui.statusCode());
		assertTrue(ui.body().contains("Successfully loaded configuration."), ui.body());
		// The names sit inside an escaped JSON string in the response, so each is searched with a
		// backslash before each quote.
		for (String root : List.of("Loginapp", "Adminapp", "Transaction Approval", "API Policy Service", "Service Container")) {
			assertTrue(ui.body().contains("\\\"" + root + "\\\""), root);
		}
	}

	@Test
	void theInstallationsTemplateIsOfferedAndLoadsAsPluginTree() {
		// Reads the templates of the configured template directory, where the installation offers
		// exactly one, Adminapp on H2.
		List<ConfigurationTemplate> templates = new ConfigTemplateService(IamSystemProperties.getConfigTemplates().orElseThrow()).listTemplates();
		assertEquals(List.of("Adminapp on H2"), templates.stream().map(t -> t.getMetaData().getName()).toList());

		List<ConfigurationLoadListener.ConfigurationLoadedEvent> loaded = new ArrayList<>();
		ConfigLoader loader = new ConfigLoader();
		// The listener collects successful loads and turns a failed load into an AssertionError
		// carrying its exception. The test expects the event to arrive before loadDetachedConfig
		// returns, so get(0) has it.
		loader.addConfigurationLoadListener(new ConfigurationLoadListener() {
			@Override
			public void newConfigurationLoaded(ConfigurationLoadedEvent event) {
				loaded.add(event);
			}

			@Override
			public void failedToLoadConfig(FailedToLoadConfigurationEvent event) {
				throw new AssertionError(event.getException());
			}
		});
		loader.loadDetachedConfig(templates.get(0).getTemplateFile(), ConfigFormat.XML_FORMAT, false, false);
		assertNotNull(loaded.get(0).getHandler().getDictionary().getByDisplayName("adminapp"));
		assertNotNull(loaded.get(0).getHandler().getDictionary().getByDisplayName("Adminapp Administrators"));
	}

	@Test
	void anActivatedConfigurationIsTakenUpByTheAppsFileWatchers() throws Exception {
		// what the editor's activation does once it has replaced the configuration file
		ActivationStateWatcher watcher = ActivationStateWatcher.activationStateWatcher(IamSystemProperties.getActivatedConfigsDirectory(),
				Duration.ofSeconds(30));
		// Appending a YAML comment changes the file's content without changing its configuration.
		// The running server's watchers take this up after startActivation.
		Files.writeString(config, Files.readString(config) + "# activated\n");
		watcher.startActivation();
		// Waits for the deployment result within the 30 second timeout given to the watcher.
		ActivationStateWatcher.DeploymentResult result = watcher.waitForDeploymentResult();
		assertEquals(ActivationStateWatcher.ActivationResult.SUCCESS, result.activationResult(), result.toString());
		assertEquals(List.of("adminapp"), result.activationStates().stream().map(s -> s.getApplicationId().toString()).toList());
	}

	@Test
	void aStateFileInAnotherVersionReadsAsFailedForItsApplication() throws Exception {
		// A separate directory keeps this file away from the server's own activation states. The
		// file says SUCCESS, yet with version 2 it must read as FAILED while still naming its
		// application.
		Path states = Files.createDirectories(configRoot.resolve("other-states"));
		Files.writeString(states.resolve("MedusaConfigActivationState.loginapp"), "<medusaConfigActivationState version=\"2\">"
				+ "<state>SUCCESS</state><applicationId>loginapp</applicationId><message/></medusaConfigActivationState>");
		ActivationState state = FileConfigActivationMessenger.readActivationStates(states).get(0);
		assertEquals(ActivationStateName.FAILED, state.getName());
		assertEquals("loginapp", state.getApplicationId().toString());
	}

	/**
	 * Binds a socket to port 0 to get a port the system reports free, then closes it so the server
	 * can bind that port.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
