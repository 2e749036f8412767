/*
 * Runs the service container's account lifecycle tasks against users stored in the harness's
 * database, and drops a running service through a new configuration. The class starts one
 * ServiceContainerHarness for all tests, with YAML built by config from the harness's JDBC URL,
 * and stores the users once. Each test first activates the licensed configuration, then starts a
 * schedule by its name through startTask and polls with await, because the task runs after the 200
 * answer. The result is checked in the user table or in the CSV files of the export directory.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.IN_MEMORY_SSO_TICKETS;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.schedule;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.scheduler;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.application.configuration.Service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The account lifecycle tasks of the service container (SC-4) as the start deploys it, each one
 * configured in the test's config root and started through StartTaskServlet, past the licence
 * check by the test's own activation of the module's configuration; and a running service that a
 * new configuration drops.
 */
class ServiceContainerLifecycleTest {

	/**
	 * Static, so JUnit makes one directory for the whole class; the exports directory and the
	 * harness's instance both live in it.
	 */
	@TempDir
	static Path configRoot;

	/**
	 * Shared by every test: built in start and closed only in stop.
	 */
	private static ServiceContainerHarness server;
	private static Path exportDirectory;

	@BeforeAll
	static void start() throws Exception {
		// Must exist before the harness is built, because config formats this path into the export
		// task's exportDirectory.
		exportDirectory = Files.createDirectories(configRoot.resolve("exports"));
		server = new ServiceContainerHarness(configRoot, ServiceContainerLifecycleTest::config);
		// Runs after construction because it needs the harness's JDBC URL; the rows are inserted
		// once and every test reads the same ones.
		storeUsers();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void lockInactiveAccountsLocksAUserNotSeenForLongerThanTheLimitAndLeavesARecentOne() throws Exception {
		licensed();
		// 200 only says the start was accepted, so the lock is awaited rather than asserted at
		// once.
		assertEquals(200, server.startTask("Lock Inactive"));
		// "idle" last logged in 100 days ago, past the 30-day expirationDays, so the task locks it
		// with this reason.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'idle' AND locked = 1 "
				+ "AND lock_reason = 'LockReason.AccountInactive'") == 1);
		// "recent" is 1 day old, inside the 30-day limit.
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'recent' AND locked = 0"));
	}

	@Test
	void deleteUsersDeletesTheUsersItsConditionSelects() throws Exception {
		licensed();
		assertEquals(200, server.startTask("Delete Users"));
		// The condition's lockReasonPattern matches only "banned"'s InitiatedByAdmin reason;
		// deleted is a flag column, so the row stays to be counted.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'banned' AND deleted = 1") == 1);
		// "mistyped" is locked too, but its TooManyLoginFailed reason does not match the pattern.
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'mistyped' AND deleted = 0"));
	}

	@Test
	void lockExpiredInitialPasswordsLocksAUserWhoseGeneratedPasswordIsTooOldAndDeletesIt() throws Exception {
		licensed();
		assertEquals(200, server.startTask("Lock Expired Passwords"));
		// "starter"'s password was generated 10 days ago, past passwordValidityDays 7, and
		// deletePassword true nulls its hash.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'starter' AND locked = 1 "
				+ "AND lock_reason = 'LockReason.InitialPasswordExpired' AND pwd_hash IS NULL") == 1);
		// "newhire"'s password is 1 day old, so its hash keeps the inserted 'new'.
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'newhire' AND locked = 0 AND pwd_hash = 'new'"));
	}

	@Test
	void exportUsersWritesACsvFileOfTheUsers() throws Exception {
		licensed();
		assertEquals(200, server.startTask("Export Users"));
		// The CSV renderer writes only the givenname column, so the given names are what the file
		// can show.
		ServiceContainerHarness.await(() -> exportedCsv().contains("Rita"));
		assertTrue(exportedCsv().contains("Ida"));
	}

	/** The demo service sleeps 3 s at a time; dropped from the configuration, it is interrupted and stops at once. */
	@Test
	void aRunningServiceDroppedFromTheConfigurationStops() throws Exception {
		licensed();
		// Looked up by the display name of demo-service; with autoStart "false" it is not running
		// until started here.
		Service demo = Arrays.stream(Server.get().getServices()).filter(s -> s.getName().equals("Demo Service")).findFirst().orElseThrow();
		Server.get().startService(demo);
		// Waiting makes the drop hit a running service, which is what the final assertion is
		// about.
		ServiceContainerHarness.await(demo::isRunning);
		// Only "scheduler" is listed and the one-argument config is not used, so the demo entries
		// are missing from the new YAML.
		server.reactivate(jdbcUrl -> config(jdbcUrl, "scheduler"));
		// Compares instances, so this waits until that very service object has left the container.
		ServiceContainerHarness.await(() -> !Arrays.asList(Server.get().getServices()).contains(demo));
		assertFalse(demo.isRunning());
	}

	private static void licensed() throws Exception {
		server.licensed(Set.of("AirlockIAM"), 1);
	}

	/**
	 * "idle" last logged in 100 days ago and "recent" yesterday (the limit is 30 days); "banned" is
	 * locked by an administrator and "mistyped" for too many failed logins (the delete condition
	 * takes administrator locks only).
	 */
	private static void storeUsers() throws Exception {
		// Same credentials as the H2 connection pool in TestServer's H2 header.
		try (Connection connection = DriverManager.getConnection(server.jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement("INSERT INTO medusa_user "
						+ "(username, givenname, lat_succ_login, locked, lock_reason) VALUES (?, ?, ?, ?, ?)")) {
			// Columns in order: username, given name, last successful login (or null), locked
			// flag, lock reason.
			Object[][] users = {
					{"idle", "Ida", Instant.now().minus(100, ChronoUnit.DAYS), 0, null},
					{"recent", "Rita", Instant.now().minus(1, ChronoUnit.DAYS), 0, null},
					{"banned", "Ben", null, 1, "LockReason.InitiatedByAdmin"},
					{"mistyped", "Max", null, 1, "LockReason.TooManyLoginFailed"}};
			for (Object[] user : users) {
				statement.setString(1, (String) user[0]);
				statement.setString(2, (String) user[1]);
				// Timestamp.from cannot take null, so a missing login is stored as SQL NULL.
				statement.setTimestamp(3, user[2] == null ? null : Timestamp.from((Instant) user[2]));
				statement.setInt(4, (Integer) user[3]);
				statement.setString(5, (String) user[4]);
				statement.executeUpdate();
			}
			// generated passwords that must be changed: "starter" got his 10 days ago (the limit is 7), "newhire" yesterday
			for (Object[] user : new Object[][] {{"starter", 10}, {"newhire", 1}}) {
				// Both get a last login of yesterday, inside the 30-day limit, so Lock Inactive
				// leaves them unlocked; the given name is the username.
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO medusa_user (username, givenname, "
						+ "lat_succ_login, pwd_hash, pwd_chg_enf, pwd_lat_gen) VALUES (?, ?, ?, 'new', 1, ?)")) {
					insert.setString(1, (String) user[0]);
					insert.setString(2, (String) user[0]);
					insert.setTimestamp(3, Timestamp.from(Instant.now().minus(1, ChronoUnit.DAYS)));
					// user[1] is the password's age in days: 10 for "starter", 1 for "newhire".
					insert.setTimestamp(4, Timestamp.from(Instant.now().minus((Integer) user[1], ChronoUnit.DAYS)));
					insert.executeUpdate();
				}
			}
		}
	}

	private static String exportedCsv() {
		// try-with-resources closes the directory stream that Files.list opens.
		try (Stream<Path> files = Files.list(exportDirectory)) {
			StringBuilder content = new StringBuilder();
			// The files are read in a plain loop rather than in the stream, so readString's
			// IOException reaches the catch below.
			for (Path file : files.filter(file -> file.getFileName().toString().endsWith(".csv")).toList()) {
				content.append(Files.readString(file));
			}
			// With no CSV written yet this is an empty string, so await keeps polling.
			return content.toString();
		} catch (IOException e) {
			// Unchecked because the method is called inside BooleanSupplier lambdas.
			throw new UncheckedIOException(e);
		}
	}

	/** The services "scheduler" and "demo", a demo service that is not started with the container. */
	private static String config(String jdbcUrl) {
		// The demo entries are appended after the shared part.
		return config(jdbcUrl, "scheduler", "demo") + """
				  - id: demo
				    displayName: Demo
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.ServiceConfig
				    properties:
				      autoStart: "false"
				      service:
				        ref: demo-service
				  - id: demo-service
				    displayName: Demo Service
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.DemoServiceConfig
				""";
	}

	/**
	 * The lines after users() are indented as further properties of the users entry, so they must
	 * follow it directly. The doubled backslash in the text block leaves a regex-escaped dot in
	 * lockReasonPattern. The block has one %s, filled with exportDirectory.
	 */
	private static String config(String jdbcUrl, String... services) {
		return server(IN_MEMORY_SSO_TICKETS, services) + scheduler("lock-inactive", "delete-users", "export-users", "lock-expired")
				+ schedule("Lock Inactive", "lock-inactive-task")
				+ schedule("Delete Users", "delete-users-task")
				+ schedule("Export Users", "export-users-task")
				+ """
				  - id: lock-expired
				    displayName: Lock Expired Passwords
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule
				    properties:
				      name: Lock Expired Passwords
				      interval: never
				      task:
				        ref: lock-expired-task
				  - id: lock-expired-task
				    displayName: Lock Expired Initial Passwords Task
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.LockExpiredInitialPasswordsTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      passwordValidityDays: "7"
				      deletePassword: "true"
				  - id: lock-inactive-task
				    displayName: Lock Inactive Accounts Task
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.LockInactiveAccountsTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      expirationDays: "30"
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
				""".formatted(exportDirectory)
				+ users() + """
				      colUserLockReason: lock_reason
				      colUserLockDate: lock_date
				      colLatestSuccessfulLogin: lat_succ_login
				      colPasswordChangeForced: pwd_chg_enf
				      colPasswordGenerationDate: pwd_lat_gen
				      contextDataColumns:
				        - pluginList:
				            - ref: givenname
				""" + database(jdbcUrl);
	}
}
