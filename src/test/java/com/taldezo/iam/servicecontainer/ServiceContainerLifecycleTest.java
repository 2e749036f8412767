package com.taldezo.iam.servicecontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.Controller;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The account lifecycle tasks of the service container (SC-4) as the start deploys it, each one
 * configured in the test's config root and started through StartTaskServlet, past the licence
 * check by the test's own activation of the module's configuration.
 */
class ServiceContainerLifecycleTest {

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static String jdbcUrl;
	private static Path exportDirectory;
	private static ConfigActivator testActivator;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.SERVICE_CONTAINER_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		exportDirectory = Files.createDirectories(configRoot.resolve("exports"));
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,service-container\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config());
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		moduleUrl = "http://127.0.0.1:" + port + "/service-container";

		Path activatedConfigs = instance.resolve(".activated-configs");
		await(() -> activationStates(activatedConfigs).anyMatch(state -> read(state).contains("FAILED")));
		storeUsers();
	}

	@AfterAll
	static void stop() {
		if (testActivator != null) {
			testActivator.close();
		}
		System.setProperties(systemProperties);
	}

	@Test
	void lockInactiveAccountsLocksAUserNotSeenForLongerThanTheLimitAndLeavesARecentOne() throws Exception {
		licensed();
		assertEquals(200, startTask("Lock Inactive").statusCode());
		await(() -> count("SELECT COUNT(*) FROM medusa_user WHERE username = 'idle' AND locked = 1 "
				+ "AND lock_reason = 'LockReason.AccountInactive'") == 1);
		assertEquals(1, count("SELECT COUNT(*) FROM medusa_user WHERE username = 'recent' AND locked = 0"));
	}

	@Test
	void deleteUsersDeletesTheUsersItsConditionSelects() throws Exception {
		licensed();
		assertEquals(200, startTask("Delete Users").statusCode());
		await(() -> count("SELECT COUNT(*) FROM medusa_user WHERE username = 'banned' AND deleted = 1") == 1);
		assertEquals(1, count("SELECT COUNT(*) FROM medusa_user WHERE username = 'mistyped' AND deleted = 0"));
	}

	@Test
	void exportUsersWritesACsvFileOfTheUsers() throws Exception {
		licensed();
		assertEquals(200, startTask("Export Users").statusCode());
		await(() -> exportedCsv().contains("Rita"));
		assertTrue(exportedCsv().contains("Ida"));
	}

	private static synchronized void licensed() throws Exception {
		if (testActivator == null) {
			License license = License.builder().licensedModules(Set.of("AirlockIAM")).build();
			testActivator = new ConfigActivator(Server.SERVICE_CONTAINER_CONFIG_IDENTIFIER,
					ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			testActivator.loadPluginTreeAsync(Controller.getInstance());
			await(() -> Controller.getInstance().isLicensed() && Server.get().getNumberOfRunningServices() == 1);
		}
	}

	private static HttpResponse<String> startTask(String name) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/startTask?task="
				+ name.replace(" ", "%20"))).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * "idle" last logged in 100 days ago and "recent" yesterday (the limit is 30 days); "banned" is
	 * locked by an administrator and "mistyped" for too many failed logins (the delete condition
	 * takes administrator locks only).
	 */
	private static void storeUsers() throws Exception {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement("INSERT INTO medusa_user "
						+ "(username, givenname, lat_succ_login, locked, lock_reason) VALUES (?, ?, ?, ?, ?)")) {
			Object[][] users = {
					{"idle", "Ida", Instant.now().minus(100, ChronoUnit.DAYS), 0, null},
					{"recent", "Rita", Instant.now().minus(1, ChronoUnit.DAYS), 0, null},
					{"banned", "Ben", null, 1, "LockReason.InitiatedByAdmin"},
					{"mistyped", "Max", null, 1, "LockReason.TooManyLoginFailed"}};
			for (Object[] user : users) {
				statement.setString(1, (String) user[0]);
				statement.setString(2, (String) user[1]);
				statement.setTimestamp(3, user[2] == null ? null : Timestamp.from((Instant) user[2]));
				statement.setInt(4, (Integer) user[3]);
				statement.setString(5, (String) user[4]);
				statement.executeUpdate();
			}
		}
	}

	private static String exportedCsv() {
		try (Stream<Path> files = Files.list(exportDirectory)) {
			StringBuilder content = new StringBuilder();
			for (Path file : files.filter(file -> file.getFileName().toString().endsWith(".csv")).toList()) {
				content.append(Files.readString(file));
			}
			return content.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static int count(String sql) {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				ResultSet result = connection.createStatement().executeQuery(sql)) {
			result.next();
			return result.getInt(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String config() {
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
				            - ref: scheduler
				      serviceContainerSharedSecret: sc-secret
				      acceptedSsoTicketRepository:
				        ref: sso-tickets
				  - id: sso-tickets
				    displayName: Accepted SSO Tickets
				    type: com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig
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
				            - ref: lock-inactive
				            - ref: delete-users
				            - ref: export-users
				  - id: lock-inactive
				    displayName: Lock Inactive
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule
				    properties:
				      name: Lock Inactive
				      interval: never
				      task:
				        ref: lock-inactive-task
				  - id: lock-inactive-task
				    displayName: Lock Inactive Accounts Task
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.LockInactiveAccountsTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      expirationDays: "30"
				  - id: delete-users
				    displayName: Delete Users
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule
				    properties:
				      name: Delete Users
				      interval: never
				      task:
				        ref: delete-users-task
				  - id: delete-users-task
				    displayName: Delete Users Task
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.user.DeleteUsersTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      deleteCondition:
				        ref: locked-by-admin
				  - id: locked-by-admin
				    displayName: Locked by an Administrator
				    type: com.taldezo.iam.common.application.configuration.user.UserLockedPredicateConfig
				    properties:
				      lockReasonPattern: LockReason\\.InitiatedByAdmin
				  - id: export-users
				    displayName: Export Users
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule
				    properties:
				      name: Export Users
				      interval: never
				      task:
				        ref: export-users-task
				  - id: export-users-task
				    displayName: Export Users Task
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.ExportUsersTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      csvRenderer:
				        ref: csv
				      exportDirectory: %s
				  - id: csv
				    displayName: CSV Renderer
				    type: com.taldezo.iam.core.misc.renderer.CsvRenderer
				    properties:
				      dataColumnNames:
				        - valueList:
				            - givenname
				  - id: givenname
				    displayName: Given Name
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
				    properties:
				      contextDataName:
				        ref: givenname-name
				  - id: givenname-name
				    displayName: Given Name Field
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				    properties:
				      contextDataName: givenname
				  - id: users
				    displayName: Users
				    type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister
				    properties:
				      sqlDataSource:
				        ref: database
				      userTableName: medusa_user
				      colUserName: username
				      colPassword: pwd_hash
				      colUserLocked: locked
				      colUserLockReason: lock_reason
				      colUserLockDate: lock_date
				      colFailedLogins: failed_logins
				      colRoleString: roles
				      colLatestSuccessfulLogin: lat_succ_login
				      colDeleted: deleted
				      contextDataColumns:
				        - pluginList:
				            - ref: givenname
				  - id: database
				    displayName: H2 Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				""".formatted(exportDirectory, jdbcUrl);
	}

	private static Stream<Path> activationStates(Path activatedConfigs) {
		try (Stream<Path> files = Files.isDirectory(activatedConfigs) ? Files.list(activatedConfigs) : Stream.empty()) {
			return files.filter(file -> file.getFileName().toString().startsWith("MedusaConfigActivationState.")).toList().stream();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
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

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
