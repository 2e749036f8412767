package com.taldezo.iam.selfservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The Loginapp started as LoginappJobsTest starts it (H2 server, launcher, web.xml, REST
 * applications), from the Loginapp section of the example configuration extended by a test's
 * own Loginapp properties, target applications and plugins; the test enters past the licence
 * check by its own activation. One server a test class (each test class runs in a JVM of its own).
 */
public final class LoginappSelfServiceServer {

	public final String moduleUrl;
	public final String jdbcUrl;
	private ConfigActivator activator;

	/**
	 * Starts the server unlicensed; {@link #activate()} enters past the licence check.
	 *
	 * @param loginappProperties lines added to the Loginapp's properties (6 spaces indented)
	 * @param userColumns lines added to the properties of the user persister (6 spaces indented)
	 * @param applications ids of target application plugins added to the target applications
	 * @param plugins further plugins (2 spaces indented)
	 */
	public LoginappSelfServiceServer(Path configRoot, String loginappProperties, String userColumns,
			Set<String> applications, String plugins) throws Exception {
		this(configRoot, loginappProperties, userColumns, applications, "", plugins);
	}

	/**
	 * @param applicationsProperties lines added to the properties of the target applications (6 spaces indented)
	 */
	public LoginappSelfServiceServer(Path configRoot, String loginappProperties, String userColumns,
			Set<String> applications, String applicationsProperties, String plugins) throws Exception {
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.LOGINAPP_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,loginapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config(loginappProperties, applications, applicationsProperties, plugins)
				.replace("      colDeleted: deleted\n", "      colDeleted: deleted\n" + userColumns));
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
	}

	/** Activates the Loginapp's configuration with a licence of the test for "AirlockIAM" and the given modules. */
	public void activate(String... modules) throws Exception {
		Set<String> licensed = new HashSet<>(Set.of(modules));
		licensed.add("AirlockIAM");
		License license = License.builder().licensedModules(licensed).build();
		activator = new ConfigActivator(Loginapp.LOGINAPP_CONFIG_IDENTIFIER,
				ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
				new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
		activator.loadPluginTreeAsync(Configuration.getInstance());
		await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
	}

	public void close() throws Exception {
		activator.close();
	}

	public Browser browser(String restApplication) {
		return new Browser(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), moduleUrl + restApplication, List.of());
	}

	/** A browser with its own session cookie, calling one REST application, with headers sent on each request. */
	public record Browser(HttpClient client, String base, List<String> headers) {

		public Browser at(String restApplication) {
			return new Browser(client, base.substring(0, base.indexOf("/auth") + 5) + restApplication, headers);
		}

		public Browser withHeader(String name, String value) {
			List<String> more = new ArrayList<>(headers);
			more.addAll(List.of(name, value));
			return new Browser(client, base, more);
		}

		public Browser withBasicAuth(String username, String password) {
			return withHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}

		public HttpResponse<String> post(String path, String json) throws Exception {
			return send(request(path).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json)));
		}

		public HttpResponse<String> get(String path) throws Exception {
			return send(request(path));
		}

		public HttpRequest.Builder request(String path) {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("X-Same-Domain", "1");
			return headers.isEmpty() ? request : request.headers(headers.toArray(String[]::new));
		}

		public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	/** Runs an update on the test's database. */
	public void update(String sql, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	public void storeUser(String username, String password) throws Exception {
		update("INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)", username,
				new String(new SHA256HexPasswordHash().getPasswordHash(password), StandardCharsets.UTF_8));
	}

	/** The token persister "tokens" on the test's database. */
	public static final String TOKENS = """
			  - id: tokens
			    displayName: Tokens
			    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
			    properties:
			      sqlDataSource:
			        ref: h2-database
			      tokenTable: token
			      tokenColTokenId: token_id
			      tokenColType: type
			      tokenColSerialId: serial_id
			      tokenColActive: active
			      tokenColActivationDate: activation_date
			      tokenColObsoletesTokenId: obsoletes_token_id
			      tokenColValidityRangeLower: validity_range_lower
			      tokenColValidityRangeUpper: validity_range_upper
			      tokenColGenerationDate: generation_date
			      tokenColFirstUsageDate: first_usage_date
			      tokenColLatestUsageDate: latest_usage_date
			      tokenColTotalUsages: total_usages
			      tokenColTokenData: token_data
			      tokenColActivatesTokenId: activates_token_id
			      tokenColGenericDataElement1: generic_data_element_1
			      tokenColGenericDataElement2: generic_data_element_2
			      tokenColGenericDataElement3: generic_data_element_3
			      tokenColGenericDataElement4: generic_data_element_4
			      tokenColGenericDataElement5: generic_data_element_5
			      tokenColGenericDataElement6: generic_data_element_6
			      tokenColGenericDataElement7: generic_data_element_7
			      tokenColGenericDataElement8: generic_data_element_8
			      tokenColGenericDataElement9: generic_data_element_9
			      tokenColGenericDataElement10: generic_data_element_10
			      tokenColGenericDataElement11: generic_data_element_11
			      tokenColGenericDataElement12: generic_data_element_12
			      tokenColTrackingId: tracking_id
			      tokenAssignmentTable: token_assignment
			      tokenAssignmentColTokenId: ta_token_id
			      tokenAssignmentColUser: ta_user
			      tokenAssignmentColAssignmentDate: ta_assignment_date
			      tokenAssignmentColAssignmentUser: ta_assignment_user
			      tokenAssignmentColOrderNew: ta_order_new
			      tokenAssignmentColOrderNewUser: ta_order_new_user
			      tokenAssignmentColOrderNewDate: ta_order_new_date
			      tokenAssignmentColOrderOptions: ta_order_options
			      tokenAssignmentColAdditionalInformation: ta_additional_information
			      tokenAssignmentColComment: ta_comment
			  - id: token-data
			    displayName: Token Data
			    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
			    properties:
			      tokenPersister:
			        ref: tokens
			""";

	private String config(String loginappProperties, Set<String> applications, String applicationsProperties, String plugins)
			throws IOException {
		String example = Files.readString(Path.of("example-config/instances/demo/iam-config.yaml"));
		String loginapp = example.substring(example.indexOf("  - id: loginapp\n"));
		loginapp = loginapp.substring(0, loginapp.indexOf("InMemoryStateRepositoryConfig\n") + "InMemoryStateRepositoryConfig\n".length());
		StringBuilder apps = new StringBuilder(applications.isEmpty() ? "" : "      applications:\n        - pluginList:\n");
		applications.forEach(app -> apps.append("            - ref: ").append(app).append('\n'));
		apps.append(applicationsProperties);
		loginapp = loginapp.replace("""
				        ref: loginapp-default-application
				""", "        ref: loginapp-default-application\n" + apps).replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", "      stateRepository:\n        ref: loginapp-state-repository\n" + loginappProperties);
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
				""".formatted(jdbcUrl) + loginapp + plugins;
	}

	/** A target application with the given id whose flow runs the given steps. */
	public static String application(String id, String... steps) {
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
		for (String step : steps) {
			flow.append("            - ref: ").append(step).append('\n');
		}
		return flow.toString();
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

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int attempt = 0; attempt < 300 && !condition.getAsBoolean(); attempt++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
