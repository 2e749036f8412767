/*
 * Starts a Loginapp with configured language settings, a UI config and a UI customization folder
 * holding German texts, then queries the endpoints the single-page app calls first and the
 * I18nServlet. Setup writes the properties file before the server starts, passes the folder to the
 * server through the system property line, waits for the unlicensed start and then licenses. The
 * one test uses a Browser rooted at /auth to check languages, the static configuration, the
 * default application id, the access call and the i18n JSON for a known and an unknown language.
 * The config method wires LanguageSettings and a chain of UI plugins onto the example section.
 */
package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The endpoints the single-page app calls first, and the I18nServlet, on a Loginapp
 * started as LoginappJobsTest starts it, with configured language settings and a UI
 * customization folder holding German texts. The test enters past the licence check by its own
 * activation.
 */
class LoginappUiEndpointsTest {

	@TempDir
	static Path configRoot;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// The texts live under assets/custom/i18n of the customization root. The single key
		// written here is what /i18n/de.json must return later.
		Path customizations = Files.createDirectories(configRoot.resolve("ui-customizations/assets/custom/i18n"));
		Files.writeString(customizations.resolve("de.properties"), "jobs.greeting=Willkommen\n");
		// The second argument adds a line "key = path" after "loginapp". It points at the
		// customization root, not at the i18n subfolder, so the server finds de.properties under
		// the nested path.
		server = TestServer.start(configRoot, "loginapp\n" + ParameterSpec.LOGINAPP_REST_UI_CUSTOMIZATIONS.systemPropertyKey()
				+ " = " + configRoot.resolve("ui-customizations"), LoginappUiEndpointsTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** The SPA bootstrap endpoints answer with the configured data, the application access with the UI of its first step, I18nServlet with the texts. */
	@Test
	void theSpaBootstrapEndpointsAndTheTextsAnswerWithTheConfiguration() throws Exception {
		Browser browser = new Browser(server.url("/auth"));
		HttpResponse<String> languages = browser.get("/rest/public/ui/languages");
		assertEquals(200, languages.statusCode(), languages.body());
		// The defaults come from ui-languages in config. The available languages keep the order
		// de, en in which validLanguages lists them.
		assertTrue(languages.body().contains("\"type\":\"ui.languages\""), languages.body());
		assertTrue(languages.body().contains("\"defaultLanguage\":\"de\""), languages.body());
		assertTrue(languages.body().contains("\"availableLanguages\":[\"de\",\"en\"]"), languages.body());

		HttpResponse<String> settings = browser.get("/rest/public/ui/static/configuration");
		assertEquals(200, settings.statusCode(), settings.body());
		assertTrue(settings.body().contains("\"type\":\"ui.static.configuration\""), settings.body());
		HttpResponse<String> application = browser.get("/rest/public/authentication/ui/default/application/id");
		assertEquals(200, application.statusCode(), application.body());
		assertTrue(application.body().contains("default"), application.body());
		// An empty access request to the default application is refused with 401, and the body is
		// the UI of the auth flow's first step rather than a result.
		HttpResponse<String> access = browser.post("/rest/public/authentication/applications/default/access", "{}");
		assertEquals(401, access.statusCode(), access.body());
		assertTrue(access.body().contains("\"flowType\":\"auth\""), access.body());

		// The German JSON carries the customization text and an ETag header.
		HttpResponse<String> german = browser.get("/i18n/de.json");
		assertEquals(200, german.statusCode(), german.body());
		assertTrue(german.body().contains("Willkommen"), german.body());
		assertTrue(german.headers().firstValue("ETag").isPresent(), german.headers().toString());
		// An unknown language still answers 200, with an empty JSON object instead of an error.
		HttpResponse<String> unknown = browser.get("/i18n/xx.json");
		assertEquals(200, unknown.statusCode(), unknown.body());
		assertEquals("{}", unknown.body().strip());
	}

	/** The Loginapp section of the example configuration, on the test's database, with language settings. */
	private static String config(String jdbcUrl) {
		// Adds languageSettings and ui right after the stateRepository ref of the example section.
		// The replaced text must match the example's indentation, or the section stays unchanged.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", """
				      stateRepository:
				        ref: loginapp-state-repository
				      languageSettings:
				        ref: ui-languages
				      ui:
				        ref: ui-settings
				""");
		// The UI plugins reference each other in a chain: ui-settings leads to ui-authentication,
		// then to the flowUis list with ui-default-application. That entry points at the example's
		// loginapp-default-application-id and at a target URI resolver whose default is "/".
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + """
				  - id: ui-languages
				    displayName: UI Languages
				    type: com.taldezo.iam.common.application.configuration.language.LanguageSettings
				    properties:
				      validLanguages:
				        - valueList:
				            - de
				            - en
				      defaultLanguage: de
				  - id: ui-settings
				    displayName: UI Settings
				    type: com.taldezo.iam.login.rest.application.configuration.ui.LoginappUiConfig
				    properties:
				      authenticationUi:
				        ref: ui-authentication
				  - id: ui-authentication
				    displayName: Authentication UIs
				    type: com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigs
				    properties:
				      flowUis:
				        - pluginList:
				            - ref: ui-default-application
				  - id: ui-default-application
				    displayName: Default Application UI
				    type: com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfig
				    properties:
				      targetApplicationId:
				        ref: loginapp-default-application-id
				      targetURIResolver:
				        ref: ui-target-uri
				  - id: ui-target-uri
				    displayName: Target URI
				    type: com.taldezo.iam.login.application.configuration.location.propagate.TargetURIResolverConfig
				    properties:
				      defaultValue: /
				""";
	}
}
