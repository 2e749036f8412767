/*
 * Starts one service container for the whole class on a temporary config root, with a YAML config
 * built by config() and rows written by storeData(), and checks it over HTTP, SQL and RADIUS.
 * start() picks the RADIUS port first because the config lambda reads radiusPort while the harness
 * builds the config. All tests share that one container and database. The unlicensed check is
 * ordered first, and every other test calls licensed() itself, so they do not depend on each
 * other's order.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.IN_MEMORY_SSO_TICKETS;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.PASSWORD_HASH;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.nanos;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.schedule;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.scheduler;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.Controller;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.tinyradius.util.RadiusClient;

/**
 * The service container as the start deploys it (H2 server, launcher, web.xml, listener) from a
 * config root of the test: a task scheduler with a remember-me token clean-up and an SQL task, and
 * a RADIUS server that checks passwords of medusa_user. The start runs unlicensed; the licensed
 * tests enter past the licence check by the test's own activation of the module's configuration,
 * with a licence of the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceContainerTest {

	/**
	 * Used both in the RADIUS service config and by the test client; the two must match for the
	 * client's requests to be accepted.
	 */
	private static final String RADIUS_SECRET = "radius-secret";

	@TempDir
	static Path configRoot;

	private static ServiceContainerHarness server;
	private static int radiusPort;

	@BeforeAll
	static void start() throws Exception {
		// Chosen before the harness exists because the config lambda below writes it into the
		// RADIUS service entry.
		radiusPort = freeUdpPort();
		server = new ServiceContainerHarness(configRoot, jdbcUrl -> config(jdbcUrl, radiusPort));
		// Runs only after construction, since the inserts need server.jdbcUrl and the container's
		// tables.
		storeData();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Order 1 runs it before the unannotated tests, which call licensed() and leave the shared
	 * container licensed. Unlicensed, an activation state mentioning the licence exists, the
	 * Controller reports false, and Server::get throws IllegalStateException.
	 */
	@Test
	@Order(1)
	void withoutLicenceNoServerIsSet() {
		assertTrue(ServiceContainerHarness.activationStates(configRoot.resolve("instances/test/.activated-configs"))
				.anyMatch(state -> ServiceContainerHarness.read(state).contains("license")));
		assertFalse(Controller.getInstance().isLicensed());
		assertThrows(IllegalStateException.class, Server::get);
	}

	@Test
	void startTaskServletStartsATaskFromLoopbackAndAnswers404ForAnUnknownTask() throws Exception {
		licensed();
		// The task runs apart from the request, so the result is polled until carol's roles become
		// 'marked', the UPDATE that mark-users-task holds.
		assertEquals(200, server.startTask("Mark Users"));
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE roles = 'marked'") == 1);

		// A name that matches no configured schedule answers 404.
		assertEquals(404, server.startTask("No Such Task"));
	}

	@Test
	void theSchedulerDeletesRememberMeTokensPastTheirLifetime() throws Exception {
		licensed();
		// The expired token is 8 days old, past the 7-day lifetime, so the clean-up removes it;
		// polling waits for that run, and the fresh token must survive it.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM remember_me_token WHERE id = 'expired'") == 0);
		assertEquals(1, server.count("SELECT COUNT(*) FROM remember_me_token WHERE id = 'fresh'"));
	}

	@Test
	void theRadiusServerAcceptsTheRightPasswordAndRejectsAWrongOne() throws Exception {
		licensed();
		// Loopback matches the interfaceIp given to the RADIUS service, and the port is the one
		// picked in start().
		RadiusClient client = new RadiusClient(InetAddress.getLoopbackAddress().getHostAddress(), RADIUS_SECRET);
		client.setAuthPort(radiusPort);
		// The value is in milliseconds, so ten seconds.
		client.setSocketTimeout(10_000);
		try {
			// dave's pwd_hash was made from dave-secret in storeData(), so only that password
			// verifies; a reject makes authenticate return false.
			assertTrue(client.authenticate("dave", "dave-secret"));
			assertFalse(client.authenticate("dave", "wrong"));
		} finally {
			client.close();
		}
	}

	/**
	 * Each licensed test calls this itself, since only the first test has a fixed place in the
	 * order.
	 */
	private static void licensed() throws Exception {
		server.licensed(Set.of("AirlockIAM", "RadiusServer"), 2);
	}

	/**
	 * The user "dave" with his password hash (the salted SHA256HexPasswordHash form), a user for the SQL task, and two
	 * remember-me tokens: one created past the lifetime of 7 days, one just now.
	 */
	private static void storeData() throws Exception {
		// The hash bytes are stored as UTF-8 text in pwd_hash, the form the RADIUS authenticator's
		// password service checks dave-secret against.
		String hash = new String(new SHA256HexPasswordHash().getPasswordHash("dave-secret"), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(server.jdbcUrl, "airlock", "password")) {
			try (PreparedStatement statement = connection.prepareStatement(
					"INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)")) {
				// carol has no password hash; she is only the row that the Mark Users SQL task
				// updates.
				for (String[] user : new String[][] {{"dave", hash}, {"carol", null}}) {
					statement.setString(1, user[0]);
					statement.setString(2, user[1]);
					statement.executeUpdate();
				}
			}
			try (PreparedStatement statement = connection.prepareStatement("INSERT INTO remember_me_token "
					+ "(id, iam_user_id, token_hash, created_at, tenant_id) VALUES (?, 'dave', X'00', ?, 'no_tenant')")) {
				// 8 days ago lies beyond the 7-day lifetime and now lies within it; nanos() turns
				// both times into the long stored in created_at.
				for (Object[] token : new Object[][] {{"expired", Instant.now().minus(8, ChronoUnit.DAYS)}, {"fresh", Instant.now()}}) {
					statement.setString(1, (String) token[0]);
					statement.setLong(2, nanos((Instant) token[1]));
					statement.executeUpdate();
				}
			}
		}
	}

	/**
	 * Joins harness fragments for the server, scheduler and Mark Users schedule with the test's
	 * own entries: the remember-me clean-up chain down to a repository on the database, the SQL
	 * task, and the RADIUS service, whose authenticator reaches the users table through password
	 * settings, password service and user store. formatted() fills, in order, the quoted port, the
	 * loopback host and the secret.
	 */
	private static String config(String jdbcUrl, int radiusPort) {
		return server(IN_MEMORY_SSO_TICKETS, "scheduler", "radius") + scheduler("remember-me-cleanup", "mark-users")
				+ schedule("Mark Users", "mark-users-task") + """
				  - id: remember-me-cleanup
				    displayName: Remember-Me Clean-up
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule
				    properties:
				      name: Remember-Me Clean-up
				      interval: 1 day
				      task:
				        ref: remember-me-cleanup-task
				  - id: remember-me-cleanup-task
				    displayName: Remember-Me Token Clean-up Task
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.rememberme.RememberMeTokenCleanupTaskConfig
				    properties:
				      rememberMeConfig:
				        ref: remember-me
				  - id: remember-me
				    displayName: Remember-Me
				    type: com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig
				    properties:
				      repository:
				        ref: remember-me-repository
				  - id: remember-me-repository
				    displayName: Remember-Me Repository
				    type: com.taldezo.iam.common.application.configuration.rememberme.RememberMeRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				  - id: mark-users-task
				    displayName: Mark Users Task
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.SqlExecutorTask
				    properties:
				      sqlDataSource:
				        ref: database
				      sqlStatement: UPDATE medusa_user SET roles = 'marked' WHERE username = 'carol'
				  - id: radius
				    displayName: RADIUS
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.ServiceConfig
				    properties:
				      service:
				        ref: radius-service
				  - id: radius-service
				    displayName: RADIUS Server
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.radius.RadiusServiceConfig
				    properties:
				      port: "%d"
				      interfaceIp: %s
				      sharedSecret: %s
				      enforceMessageAuthenticator: "false"
				      authenticator:
				        ref: authenticator
				  - id: authenticator
				    displayName: Password Authenticator
				    type: com.taldezo.iam.core.misc.impl.authen.PasswordServicePasswordAuthenticator
				    properties:
				      passwordSettings:
				        ref: password-settings
				      userPersister:
				        ref: users
				  - id: password-settings
				    displayName: Password Settings
				    type: com.taldezo.iam.core.misc.authen.PasswordSettings
				    properties:
				      passwordService:
				        ref: password-service
				  - id: password-service
				    displayName: Password Service
				    type: com.taldezo.iam.core.misc.impl.authen.PersisterPasswordService
				    properties:
				      userStore:
				        ref: user-store
				      hashFunction:
				        ref: password-hash
				  - id: user-store
				    displayName: User Store
				    type: com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider
				    properties:
				      databaseUserPersister:
				        ref: users
				""".formatted(radiusPort, InetAddress.getLoopbackAddress().getHostAddress(), RADIUS_SECRET) + PASSWORD_HASH + users() + database(jdbcUrl);
	}

	/**
	 * Port 0 lets the operating system pick a free UDP port; the socket is closed before returning
	 * so the RADIUS service can bind that port.
	 */
	private static int freeUdpPort() throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
