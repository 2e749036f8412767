package com.taldezo.iam.testsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigurationRootContainer;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.tinyradius.util.RadiusServer;

/**
 * The server as the README's start runs it (parameters, H2 server, launcher, web applications), in
 * the test's JVM, from an instance "test" in a config root of the test. The web applications take
 * their classes from the test's class path, so that a test reaches a module's configuration
 * container and enters past the licence check by its own activation, with a licence of the test.
 */
public final class TestServer {

	public static final String H2_HEADER = """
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
			""";

	/** The properties of a DatabaseTokenPersister on the token tables of the schema, each column under its own name. */
	public static final String TOKEN_TABLES = tokenTables();

	private static final AtomicInteger NEXT_PORT = new AtomicInteger(20000 + ThreadLocalRandom.current().nextInt(10000));

	private final Properties systemProperties = (Properties) System.getProperties().clone();
	private final Path instance;
	private final int port;
	private final String jdbcUrl;
	private ConfigActivator activator;

	private TestServer(Path configRoot, int port) throws IOException {
		this.instance = Files.createDirectories(configRoot.resolve("instances/test"));
		this.port = port;
		this.jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
	}

	/**
	 * Starts the given modules (further instance properties may follow on the lines after them)
	 * with the configuration that {@code config} makes for the JDBC URL of the test's H2 server.
	 */
	public static TestServer start(Path configRoot, String modules, Function<String, String> config, ParameterSpec... classpaths)
			throws Exception {
		return start(configRoot, freePort(), modules, config, classpaths);
	}

	/** Starts the server on the given port, for a configuration that needs the port before the start. */
	public static TestServer start(Path configRoot, int port, String modules, Function<String, String> config, ParameterSpec... classpaths)
			throws Exception {
		TestServer server = new TestServer(configRoot, port);
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		for (ParameterSpec classpath : classpaths) {
			System.setProperty(classpath.systemPropertyKey(), "");
		}
		Files.writeString(server.instance.resolve("instance.properties"), "iam.modules = h2," + modules + "\n"
				+ "iam.web-server.http.port = " + server.port + "\niam.h2.jdbc.url = " + server.jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(server.instance.resolve("iam-config.yaml"), config.apply(server.jdbcUrl));
		Thread thread = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/** Waits until the module has written its activation state and it says FAILED (unlicensed). */
	public TestServer awaitUnlicensed(String module) throws InterruptedException {
		return awaitState(module, "FAILED");
	}

	/** Waits until the module has written its activation state and it says the given state. */
	public TestServer awaitState(String module, String stateName) throws InterruptedException {
		Path state = activationState(module);
		await(() -> Files.isRegularFile(state) && read(state).contains(stateName));
		return this;
	}

	public Path activationState(String module) {
		return instance.resolve(".activated-configs/MedusaConfigActivationState." + module);
	}

	/**
	 * Activates a module's configuration through its own configuration container, with a licence of
	 * the test for the given licence modules, once; then waits for {@code active}.
	 */
	public void license(AppId configIdentifier, ConfigurationRootContainer container, BooleanSupplier active,
			String... licensedModules) throws InterruptedException {
		license(configIdentifier, ConfigActivator.ContextHandling.ALL_CONTEXTS, container, active, licensedModules);
	}

	/** {@link #license(AppId, ConfigurationRootContainer, BooleanSupplier, String...)} for the given contexts of the configuration. */
	public synchronized void license(AppId configIdentifier, ConfigActivator.ContextHandling contexts, ConfigurationRootContainer container,
			BooleanSupplier active, String... licensedModules) throws InterruptedException {
		if (activator == null) {
			License license = License.builder().licensedModules(Set.of(licensedModules)).build();
			activator = new ConfigActivator(configIdentifier, contexts, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			activator.loadPluginTreeAsync(container);
			await(active);
		}
	}

	/** Writes the given configuration and activates it again through the activator of {@link #license}. */
	public void reactivate(String config, ConfigurationRootContainer container) throws IOException {
		Files.writeString(instance.resolve("iam-config.yaml"), config);
		activator.loadPluginTreeAsync(container);
	}

	public void stop() throws Exception {
		if (activator != null) {
			activator.close();
		}
		System.setProperties(systemProperties);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	public String jdbcUrl() {
		return jdbcUrl;
	}

	public Path instance() {
		return instance;
	}

	/** An end user with the salted SHA256HexPasswordHash of the password, in the example's user table. */
	public void storeUser(String username, String password) throws Exception {
		update("INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)", username,
				new String(new SHA256HexPasswordHash().getPasswordHash(password), StandardCharsets.UTF_8));
	}

	/** Runs an update with the given values on the test's database. */
	public void update(String sql, Object... values) {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password")) {
			statement(connection, sql, values).executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first column of the first row that the query with the given values answers on the test's database, or null. */
	public String value(String sql, Object... values) {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				ResultSet result = statement(connection, sql, values).executeQuery()) {
			return result.next() ? result.getString(1) : null;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement statement(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	/** The example configuration's lines from the one that starts {@code from} to the end of {@code through}. */
	public static String exampleSection(String from, String through) {
		return exampleSection("demo", from, through);
	}

	/** {@link #exampleSection(String, String)} of the given example instance. */
	public static String exampleSection(String instance, String from, String through) {
		String example = read(Path.of("example-config/instances/" + instance + "/iam-config.yaml"));
		String section = example.substring(example.indexOf(from));
		return section.substring(0, section.indexOf(through) + through.length());
	}

	/** A RADIUS server on the loopback address, with the shared secret "radius-secret", that knows one user's password. */
	public static RadiusServer radius(String user, String password) throws IOException {
		RadiusServer server = new RadiusServer() {
			@Override
			public String getSharedSecret(InetSocketAddress client) {
				return "radius-secret";
			}

			@Override
			public String getUserPassword(String userName) {
				return user.equals(userName) ? password : null;
			}
		};
		server.setListenAddress(InetAddress.getLoopbackAddress());
		server.setAuthPort(freePort());
		server.setAcctPort(freePort());
		server.start(true, false);
		return server;
	}

	/** The HTTP basic auth header value of the given user:password. */
	public static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/** A started SMTP receiver on a free port of the loopback address. */
	public static GreenMail smtp() {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
		return mail;
	}

	/**
	 * A started HTTP server on the loopback address for the remote endpoints of event subscribers: it adds each
	 * request to {@code received} as "METHOD path body" (the path URL-decoded), answers a gateway REST API's session
	 * query with the given sessions and the deletion of one of them with its return code, and all else with "OK".
	 */
	public static HttpServer outside(List<String> received, String... sessions) throws IOException {
		HttpServer outside = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		outside.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getRawPath();
			received.add(exchange.getRequestMethod() + " " + URLDecoder.decode(path, StandardCharsets.UTF_8) + " " + body);
			String deleted = Arrays.stream(sessions).filter(session -> path.endsWith("/sessions/" + session)).findFirst().orElse(null);
			String answer = path.contains("/sessions/query/") ? "{\"data\":{\"type\":\"com.taldezo.waf.status.sessions\",\"id\":\"q\","
					+ "\"attributes\":{\"sessions\":[" + Arrays.stream(sessions).map(session -> "{\"sid\":\"" + session + "\"}")
							.collect(Collectors.joining(",")) + "]}}}"
					: deleted != null ? "{\"data\":{\"attributes\":{\"returnCode\":\"OK\",\"sid\":\"" + deleted + "\"}}}" : "OK";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		outside.start();
		return outside;
	}

	/** The SMS settings of an event subscriber: the user's mTAN number, sent by a generic HTTP gateway at {@code url}. */
	public static String eventSmsSettings(String url) {
		return """
				      smsSettings:
				        type: com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings
				        properties:
				          mtanHandler:
				            type: com.taldezo.iam.core.misc.impl.authen.mtan.CredentialDataMtanHandler
				            properties:
				              credentialPersister:
				                type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseCredentialPersister
				                properties: {sqlDataSource: {ref: h2-database}, credentialTableName: medusa_user, colUserName: username,
				                  colStringCredentialData: mtan_number}
				          smsGateway:
				            type: com.taldezo.iam.core.misc.impl.sms.GenericHttpSmsGateway
				            properties: {httpMethod: POST, serviceUri: %s, messageParameter: text, recipientParameter: to,
				              originatorParameter: from, truncatePlusSign: "true", successfulResponsePattern: OK}
				          originator: IAM
				""".formatted(url);
	}

	/** A token data provider "token-data" on a DatabaseTokenPersister "tokens" of the given data source. */
	public static String tokenData(String dataSource) {
		return """
				  - id: token-data
				    displayName: Token Data
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
				    properties:
				      tokenPersister:
				        ref: tokens
				  - id: tokens
				    displayName: Tokens
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
				    properties:
				      sqlDataSource:
				        ref: %s
				""".formatted(dataSource) + TOKEN_TABLES;
	}

	private static String tokenTables() {
		StringBuilder properties = new StringBuilder("      tokenTable: token\n");
		for (String column : new String[] {"token_id", "type", "serial_id", "active", "activation_date", "obsoletes_token_id", "validity_range_lower",
				"validity_range_upper", "generation_date", "first_usage_date", "latest_usage_date", "total_usages", "token_data", "activates_token_id"}) {
			properties.append("      tokenCol").append(camel(column)).append(": ").append(column).append('\n');
		}
		for (int element = 1; element <= 12; element++) {
			properties.append("      tokenColGenericDataElement").append(element).append(": generic_data_element_").append(element).append('\n');
		}
		properties.append("      tokenAssignmentTable: token_assignment\n");
		for (String column : new String[] {"token_id", "user", "assignment_date", "assignment_user", "order_new", "order_new_user", "order_new_date"}) {
			properties.append("      tokenAssignmentCol").append(camel(column)).append(": ta_").append(column).append('\n');
		}
		return properties.toString();
	}

	private static String camel(String column) {
		StringBuilder name = new StringBuilder();
		for (String part : column.split("_")) {
			name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return name.toString();
	}

	/**
	 * A free port below the ephemeral range (32768 and up), so that no outgoing connection of the
	 * test takes it before its server binds it; one port is handed out once in a JVM.
	 */
	public static int freePort() throws IOException {
		while (true) {
			int port = NEXT_PORT.getAndIncrement();
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (BindException e) {
				// taken: try the next one
			}
		}
	}

	public static String read(Path file) {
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

	/**
	 * A browser with its own session cookies; {@code prefix} is put before the paths it is given, and the
	 * headers (name, value, ...) are sent on each request.
	 */
	public record Browser(HttpClient client, String prefix, String... headers) {

		public Browser(String prefix) {
			this(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), prefix);
		}

		public Browser withHeader(String name, String value) {
			return new Browser(client, prefix, Stream.concat(Stream.of(headers), Stream.of(name, value)).toArray(String[]::new));
		}

		public Browser withBasicAuth(String username, String password) {
			return withHeader("Authorization", basic(username + ":" + password));
		}

		public HttpRequest.Builder request(String path) {
			HttpRequest.Builder request = HttpRequest.newBuilder(java.net.URI.create(prefix + path)).header("X-Same-Domain", "1");
			return headers.length == 0 ? request : request.headers(headers);
		}

		public HttpResponse<String> get(String path) throws Exception {
			return send(request(path));
		}

		public HttpResponse<String> post(String path, String json) throws Exception {
			return send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
		}

		public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
