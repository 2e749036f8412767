/*
 * Wraps a TestServer running the Loginapp, whose configuration text is the example Loginapp
 * section with a test's properties, user columns, target applications and plugins spliced in at
 * fixed lines. The constructor starts the server and waits for its unlicensed state; a test then
 * calls activate, uses browsers and the database helpers, and calls close at the end. The static
 * helpers build configuration text: TOKENS for a token persister and application for a target
 * application with its flow. The splicing depends on exact lines of the example configuration, so
 * changes there can silently drop a test's additions.
 */
package com.taldezo.iam.selfservice;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * The Loginapp started by {@link TestServer} from the Loginapp section of the example configuration
 * extended by a test's own Loginapp properties, target applications and plugins; the test enters past
 * the licence check by its own activation. One server a test class (each test class runs in a JVM of its own).
 */
public final class LoginappSelfServiceServer {

	/**
	 * The started server, which every public method delegates to.
	 */
	private final TestServer server;

	/**
	 * Starts the server unlicensed; {@link #activate(String...)} enters past the licence check.
	 *
	 * @param loginappProperties lines added to the Loginapp's properties (6 spaces indented)
	 * @param userColumns lines added to the properties of the user persister (6 spaces indented)
	 * @param applications ids of target application plugins added to the target applications
	 * @param plugins further plugins (2 spaces indented)
	 */
	public LoginappSelfServiceServer(Path configRoot, String loginappProperties, String userColumns,
			Set<String> applications, String plugins) throws Exception {
		// Delegates with no extra target-application properties.
		this(configRoot, loginappProperties, userColumns, applications, "", plugins);
	}

	/**
	 * @param applicationsProperties lines added to the properties of the target applications (6 spaces indented)
	 */
	public LoginappSelfServiceServer(Path configRoot, String loginappProperties, String userColumns,
			Set<String> applications, String applicationsProperties, String plugins) throws Exception {
		// userColumns goes right after the colDeleted line of the user persister; if that exact
		// line is missing, the columns are silently left out.
		server = TestServer.start(configRoot, "loginapp", jdbcUrl -> config(jdbcUrl, loginappProperties, applications, applicationsProperties, plugins)
				.replace("      colDeleted: deleted\n", "      colDeleted: deleted\n" + userColumns), ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
	}

	/** Activates the Loginapp's configuration with a licence of the test for "AirlockIAM" and the given modules. */
	public void activate(String... modules) throws Exception {
		// Set.of throws on a duplicate or null module name; the copy is mutable so the base module
		// can be added, and a set keeps it once even if passed again.
		Set<String> licensed = new HashSet<>(Set.of(modules));
		licensed.add("AirlockIAM");
		// The last argument but one is the condition that the config is active and the Loginapp's
		// configuration is licensed.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), licensed.toArray(String[]::new));
	}

	/** Ends the activation and restores the system properties. */
	public void close() throws Exception {
		server.stop();
	}

	/** A browser with its own session cookie, calling one REST application of the Loginapp. */
	public Browser browser(String restApplication) {
		// REST applications sit under the /auth context path.
		return new Browser(server.url("/auth" + restApplication));
	}

	public void update(String sql, Object... values) {
		server.update(sql, values);
	}

	public void storeUser(String username, String password) throws Exception {
		server.storeUser(username, password);
	}

	/** The token persister "tokens" on the test's database, with a token data provider "token-data". */
	public static final String TOKENS = TestServer.tokenData("h2-database") + """
			      tokenColTrackingId: tracking_id
			      tokenAssignmentColOrderOptions: ta_order_options
			      tokenAssignmentColAdditionalInformation: ta_additional_information
			      tokenAssignmentColComment: ta_comment
			""";

	private static String config(String jdbcUrl, String loginappProperties, Set<String> applications, String applicationsProperties,
			String plugins) {
		// Takes the example configuration's text from the loginapp plugin up to the state
		// repository's config line.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n");
		// The pluginList header is written only when there are applications, so an empty set adds
		// just applicationsProperties.
		StringBuilder apps = new StringBuilder(applications.isEmpty() ? "" : "      applications:\n        - pluginList:\n");
		applications.forEach(app -> apps.append("            - ref: ").append(app).append('\n'));
		apps.append(applicationsProperties);
		// Both insertions need the exact text of the example section: applications go after the
		// default application reference, Loginapp properties after the state repository reference;
		// unmatched text leaves the section unchanged.
		loginapp = loginapp.replace("""
				        ref: loginapp-default-application
				""", "        ref: loginapp-default-application\n" + apps).replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", "      stateRepository:\n        ref: loginapp-state-repository\n" + loginappProperties);
		// The H2 header with the test's JDBC URL comes first, then the Loginapp section, then the
		// test's plugins.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + plugins;
	}

	/** A target application with the given id whose flow runs the given steps. */
	public static String application(String id, String... steps) {
		// Three plugins named from the id, so application("a") gives app-a, app-a-id and
		// app-a-flow; %1$s repeats the one argument everywhere.
		StringBuilder flow = new StringBuilder("""
				  - id: app-%1$s
				    displayName: Application %1$s
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: app-%1$s-id
				      authenticationFlow:
				        ref: app-%1$s-flow
				  - id: app-%1$s-id
				    displayName: Application ID %1$s
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: %1$s
				  - id: app-%1$s-flow
				    displayName: Flow %1$s
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				""".formatted(id));
		// Steps become refs in the flow's pluginList in the given order; with no steps the list
		// keeps only its header.
		for (String step : steps) {
			flow.append("            - ref: ").append(step).append('\n');
		}
		return flow.toString();
	}
}
