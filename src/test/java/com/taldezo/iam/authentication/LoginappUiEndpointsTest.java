package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 16: the endpoints the single-page app calls first, and the I18nServlet, on a Loginapp
 * started as LoginappJobsTest starts it, with configured language settings and a UI
 * customization folder holding German texts. The test enters past the licence check by its own
 * activation.
 */
class LoginappUiEndpointsTest {

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static ConfigActivator testActivator;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.LOGINAPP_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path customizations = Files.createDirectories(configRoot.resolve("ui-customizations/assets/custom/i18n"));
		Files.writeString(customizations.resolve("de.properties"), "jobs.greeting=Willkommen\n");
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,loginapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n"
				+ ParameterSpec.LOGINAPP_REST_UI_CUSTOMIZATIONS.systemPropertyKey() + " = "
				+ configRoot.resolve("ui-customizations") + "\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config(jdbcUrl));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		moduleUrl = "http://127.0.0.1:" + port + "/auth";

		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.loginapp");
		await(() -> Files.isRegularFile(activationState) && read(activationState).contains("FAILED"));
		License license = License.builder().licensedModules(Set.of("AirlockIAM")).build();
		testActivator = new ConfigActivator(Loginapp.LOGINAPP_CONFIG_IDENTIFIER,
				ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
				new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
		testActivator.loadPluginTreeAsync(Configuration.getInstance());
		await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
	}

	@AfterAll
	static void stop() throws Exception {
		if (testActivator != null) {
			testActivator.close();
		}
		System.setProperties(systemProperties);
	}

	/** Job 16: the SPA bootstrap endpoints answer with the configured data, I18nServlet with the texts. */
	@Test
	void theSpaBootstrapEndpointsAndTheTextsAnswerWithTheConfiguration() throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> languages = get(browser, "/rest/public/ui/languages");
		assertEquals(200, languages.statusCode(), languages.body());
		assertTrue(languages.body().contains("\"type\":\"ui.languages\""), languages.body());
		assertTrue(languages.body().contains("\"defaultLanguage\":\"de\""), languages.body());
		assertTrue(languages.body().contains("\"availableLanguages\":[\"de\",\"en\"]"), languages.body());

		HttpResponse<String> settings = get(browser, "/rest/public/ui/static/configuration");
		assertEquals(200, settings.statusCode(), settings.body());
		assertTrue(settings.body().contains("\"type\":\"ui.static.configuration\""), settings.body());
		HttpResponse<String> application = get(browser, "/rest/public/authentication/ui/default/application/id");
		assertEquals(200, application.statusCode(), application.body());
		assertTrue(application.body().contains("default"), application.body());

		HttpResponse<String> german = get(browser, "/i18n/de.json");
		assertEquals(200, german.statusCode(), german.body());
		assertTrue(german.body().contains("Willkommen"), german.body());
		assertTrue(german.headers().firstValue("ETag").isPresent(), german.headers().toString());
		HttpResponse<String> unknown = get(browser, "/i18n/xx.json");
		assertEquals(200, unknown.statusCode(), unknown.body());
		assertEquals("{}", unknown.body().strip());
	}

	private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + path)).header("X-Same-Domain", "1").build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** The Loginapp section of the example configuration, on the test's database, with language settings. */
	private static String config(String jdbcUrl) throws IOException {
		String example = Files.readString(Path.of("example-config/instances/demo/iam-config.yaml"));
		String loginapp = example.substring(example.indexOf("  - id: loginapp\n"));
		loginapp = loginapp.substring(0, loginapp.indexOf("InMemoryStateRepositoryConfig\n") + "InMemoryStateRepositoryConfig\n".length());
		loginapp = loginapp.replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", """
				      stateRepository:
				        ref: loginapp-state-repository
				      languageSettings:
				        ref: ui-languages
				""");
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: h2-database
				    displayName: H2 Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				""".formatted(jdbcUrl) + loginapp + """
				  - id: ui-languages
				    displayName: UI Languages
				    type: com.taldezo.iam.common.application.configuration.language.LanguageSettings
				    properties:
				      validLanguages:
				        - valueList:
				            - de
				            - en
				      defaultLanguage: de
				""";
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int attempt = 0; attempt < 300 && !condition.getAsBoolean(); attempt++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
