package com.taldezo.iam.servicecontainer;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.Controller;
import com.taldezo.iam.testsupport.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the service container by {@link TestServer} (H2 server, launcher, web.xml, listener) from a
 * config root of the test, and enters past the licence check by the test's own activation of the
 * module's configuration with a licence of the test.
 */
final class ServiceContainerHarness implements AutoCloseable {

	/** The shared secret and an accepted SSO ticket repository in memory, as the last properties of {@link #server}. */
	static final String IN_MEMORY_SSO_TICKETS = """
			      serviceContainerSharedSecret: sc-secret
			      acceptedSsoTicketRepository:
			        ref: sso-tickets
			  - id: sso-tickets
			    displayName: Accepted SSO Tickets
			    type: com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig
			""";

	/** The password hash "password-hash": SHA-256 ("sha256"), hex-encoded ("hex"). */
	static final String PASSWORD_HASH = """
			  - id: password-hash
			    displayName: Password Hash
			    type: com.taldezo.iam.core.misc.util.password.hash.PasswordHashConfiguration
			    properties:
			      passwordHash:
			        ref: sha256
			      encoder:
			        ref: hex
			  - id: sha256
			    displayName: SHA-256
			    type: com.taldezo.iam.core.misc.util.password.hash.SHA256PasswordHash
			  - id: hex
			    displayName: Hex
			    type: com.taldezo.iam.core.misc.util.password.hash.HexPasswordHashEncoder
			""";

	/** The token data provider "token-data" on the token persister "tokens" of the H2 database's tables. */
	static final String TOKENS = """
			  - id: token-data
			    displayName: Token Data Provider
			    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
			    properties:
			      tokenPersister:
			        ref: tokens
			  - id: tokens
			    displayName: Tokens
			    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
			    properties:
			      sqlDataSource:
			        ref: database
			""" + TestServer.TOKEN_TABLES;

	private final TestServer server;
	final String jdbcUrl;
	private boolean licensed;

	/**
	 * @param config the iam-config.yaml, given the JDBC URL of the H2 server
	 */
	ServiceContainerHarness(Path configRoot, UnaryOperator<String> config) throws Exception {
		server = TestServer.start(configRoot, "service-container", config, ParameterSpec.SERVICE_CONTAINER_CLASSPATH);
		jdbcUrl = server.jdbcUrl();
		Path activatedConfigs = server.instance().resolve(".activated-configs");
		await(() -> activationStates(activatedConfigs).anyMatch(state -> read(state).contains("FAILED")));
	}

	synchronized void licensed(Set<String> modules, int services) throws Exception {
		if (!licensed) {
			server.license(Server.SERVICE_CONTAINER_CONFIG_IDENTIFIER, ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY,
					Controller.getInstance(), () -> true, modules.toArray(String[]::new));
			await(() -> Controller.getInstance().isLicensed() && Server.get().getNumberOfRunningServices() == services);
			licensed = true;
		}
	}

	/** Activates the configuration that {@code config} makes for the JDBC URL in place of the licensed one. */
	void reactivate(UnaryOperator<String> config) throws IOException {
		server.reactivate(config.apply(jdbcUrl), Controller.getInstance());
	}

	@Override
	public void close() {
		try {
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int startTask(String name) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url("/service-container/startTask?task="
				+ name.replace(" ", "%20")))).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	String url(String path) {
		return server.url(path);
	}

	void update(String sql, Object... values) {
		server.update(sql, values);
	}

	int count(String sql) {
		return Integer.parseInt(value(sql));
	}

	String value(String sql) {
		return server.value(sql);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
		while (!holds(condition)) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(200);
		}
	}

	/**
	 * A condition on the server is false until the module has set its Server.
	 */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	static Stream<Path> activationStates(Path activatedConfigs) {
		try (Stream<Path> files = Files.isDirectory(activatedConfigs) ? Files.list(activatedConfigs) : Stream.empty()) {
			return files.filter(file -> file.getFileName().toString().startsWith("MedusaConfigActivationState.")).toList().stream();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String read(Path file) {
		return TestServer.read(file);
	}

	static int freePort() throws IOException {
		return TestServer.freePort();
	}

	static long nanos(Instant instant) {
		return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
	}

	/**
	 * The start of an iam-config.yaml: the service container's server with the given services, then
	 * its further properties (such as {@link #IN_MEMORY_SSO_TICKETS}).
	 */
	static String server(String properties, String... services) {
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: servicecontainerapp
				    displayName: servicecontainerapp
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.Server
				    properties:
				      services:
				        - pluginList:
				""" + refs(services) + properties;
	}

	/** The service "scheduler": a task scheduler that runs the given task schedules. */
	static String scheduler(String... tasks) {
		return """
				  - id: scheduler
				    displayName: Scheduler
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.ServiceConfig
				    properties:
				      service:
				        ref: scheduler-service
				  - id: scheduler-service
				    displayName: Task Scheduler
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedulerService
				    properties:
				      checkIntervalMillis: "1000"
				      tasks:
				        - pluginList:
				""" + refs(tasks);
	}

	private static String refs(String... ids) {
		return Arrays.stream(ids).map(id -> "            - ref: " + id + "\n").collect(Collectors.joining());
	}

	/** A task schedule that runs the task only when started; its id is its name in lower case, with dashes. */
	static String schedule(String name, String task) {
		return """
				  - id: %3$s
				    displayName: %1$s
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule
				    properties:
				      name: %1$s
				      interval: never
				      task:
				        ref: %2$s
				""".formatted(name, task, name.toLowerCase().replace(' ', '-'));
	}

	/** A user persister on a table of the H2 database, with the columns that every test maps; further ones follow. */
	static String userPersister(String id, String displayName, String table) {
		return """
				  - id: %1$s
				    displayName: %2$s
				    type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister
				    properties:
				      sqlDataSource:
				        ref: database
				      userTableName: %3$s
				      colUserName: username
				      colPassword: pwd_hash
				      colUserLocked: locked
				      colFailedLogins: failed_logins
				      colRoleString: roles
				      colDeleted: deleted
				""".formatted(id, displayName, table);
	}

	/** The user persister "users" on medusa_user. */
	static String users() {
		return userPersister("users", "Users", "medusa_user");
	}

	/** A string context data item and its name, both named after the field. */
	static String contextData(String name) {
		return """
				  - id: %1$s
				    displayName: %1$s
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
				    properties:
				      contextDataName:
				        ref: %1$s-name
				  - id: %1$s-name
				    displayName: %1$s name
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				    properties:
				      contextDataName: %1$s
				""".formatted(name);
	}

	/** The connection pool "database" on the H2 server. */
	static String database(String jdbcUrl) {
		return """
				  - id: database
				    displayName: H2 Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				""".formatted(jdbcUrl);
	}
}
