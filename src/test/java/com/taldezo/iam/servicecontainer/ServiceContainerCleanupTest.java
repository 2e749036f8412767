/*
 * Starts one service-container harness for the class and seeds expired and still-valid rows in the
 * token, ticket, trail, OAuth2 and user tables, plus a set of log files. Each test then starts a
 * clean-up task through startTask by its schedule name and waits for the expected deletions. The
 * config builds one scheduler with a schedule for every task, and each task's repository points at
 * the shared database. The tests share the seeded data, so each one checks its own rows. The last
 * test exercises only the user-trail task's retention-time validator, on a file loaded outside the
 * server.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.TOKENS;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.nanos;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.schedule;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.scheduler;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.usertrail.UserTrailLogCleanupTaskConfig;
import com.taldezo.iam.system.config.ConfigFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduled clean-ups of the service container (SC-3) on H2, each started through
 * StartTaskServlet; past the licence check by the test's own activation of the module's
 * configuration.
 */
class ServiceContainerCleanupTest {

	@TempDir
	static Path configRoot;

	private static ServiceContainerHarness server;
	/**
	 * The directory the log clean-up task scans; it is set before the harness is built because
	 * config formats it into the task's logDirectory.
	 */
	private static Path logDirectory;

	@BeforeAll
	static void start() throws Exception {
		logDirectory = Files.createDirectories(configRoot.resolve("logs"));
		server = new ServiceContainerHarness(configRoot, ServiceContainerCleanupTest::config);
		// Expired values lie ten days back, well past the 1d keep for flow continuation tokens,
		// the 7d trail retention and the 3600 seconds kept for challenge tokens. Valid values lie
		// one hour ahead.
		long expired = nanos(Instant.now().minus(10, ChronoUnit.DAYS));
		long valid = nanos(Instant.now().plus(1, ChronoUnit.HOURS));
		// Each row is passed whole as the bind values, so its name and time fill the two
		// placeholders in order. The name doubles as the key the tests count by.
		for (Object[] row : new Object[][] {{"expired", expired}, {"valid", valid}}) {
			server.update("INSERT INTO flow_continuation_token (token_hash, user_id, created_at, valid_until, tenant_id) "
					+ "VALUES (?, 'dave', 0, ?, 'no_tenant')", row);
			server.update("INSERT INTO accepted_sso_tickets (ticket_id, expires_at, tenant_id) VALUES (?, ?, 'no_tenant')", row);
			// Here the time is a creation time, and subtracting nanos of one hour past the epoch
			// moves it back one hour. The valid entry ends up created about now and the expired
			// one ten days and an hour ago, so only the expired one is past the 7d retention.
			server.update("INSERT INTO user_trail_log (message, created_at, tenant_id) VALUES (?, ?, 'no_tenant')", row[0],
					(Long) row[1] - nanos(Instant.EPOCH.plus(1, ChronoUnit.HOURS)));
			// Both OAUTH2 tokens name the session 'session' in generic_data_element_6; no token
			// names 'orphan', which is the session the OAuth2 test expects to vanish.
			server.update("INSERT INTO token (type, serial_id, validity_range_upper, generic_data_element_6) "
					+ "VALUES ('OAUTH2', ?, ?, 'session')", row);
			server.update("INSERT INTO oauth2_par_request (request_uri_reference, client_id, authorization_server_id, "
					+ "query_string, valid_until, tenant_id) VALUES (?, 'client', 'as', '', ?, 'no_tenant')", row);
			server.update("INSERT INTO oauth2_accepted_client_assertions (jti, expires_at, tenant_id) VALUES (?, ?, 'no_tenant')", row);
			server.update("INSERT INTO token (type, serial_id, validity_range_upper) VALUES ('CRONTOCHALLENGE', ?, ?)", row);
		}
		// The column is added before any row uses it and before the user store maps new_email as a
		// context data column.
		server.update("ALTER TABLE medusa_user ADD COLUMN new_email VARCHAR(320)");
		long tenDaysAgo = nanos(Instant.now().minus(10, ChronoUnit.DAYS));
		server.update("INSERT INTO medusa_user (username, new_email) VALUES ('switcher', 'new@example.com')");
		// This user is locked with the pending-channel-verification reason, so the new-email
		// clean-up must keep both its address and its code.
		server.update("INSERT INTO medusa_user (username, new_email, locked, lock_reason) VALUES "
				+ "('verifier', 'pending@example.com', 1, 'LockReason.PendingChannelVerification')");
		// IAK tokens 21 and 22, generated ten days ago, are assigned to the two users; the second
		// element of each array serves both as the serial and as the assigned user.
		for (Object[] iak : new Object[][] {{21, "switcher"}, {22, "verifier"}}) {
			server.update("INSERT INTO token (token_id, type, serial_id, generation_date) VALUES (?, 'IAK', ?, ?)", iak[0], iak[1], tenDaysAgo);
			server.update("INSERT INTO token_assignment (ta_token_id, ta_user) VALUES (?, ?)", iak);
		}
		server.update("INSERT INTO oauth2_session (id) VALUES ('session')");
		server.update("INSERT INTO oauth2_session (id) VALUES ('orphan')");
		// Two days is 2880 minutes, far past neverLoggedInMinutes of 30, so only first_login tells
		// the two self-registered users apart.
		Timestamp twoDaysAgo = Timestamp.from(Instant.now().minus(2, ChronoUnit.DAYS));
		server.update("INSERT INTO medusa_user (username, self_registered, self_registration_date, first_login) "
				+ "VALUES ('newbie', 1, ?, NULL)", twoDaysAgo);
		server.update("INSERT INTO medusa_user (username, self_registered, self_registration_date, first_login) "
				+ "VALUES ('joiner', 1, ?, ?)", twoDaysAgo, twoDaysAgo);
		// The files are written out of day order, so the last one written is not the newest by
		// name. The task must keep the file with the latest day and leave other.log alone, because
		// that name doesn't match test.log.$(timestamp).
		for (String day : List.of("2026-01-01", "2026-01-03", "2026-01-02")) {
			Files.writeString(logDirectory.resolve("test.log." + day), day);
		}
		Files.writeString(logDirectory.resolve("other.log"), "not matched");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void theBatchCleanUpsDeleteOnlyExpiredEntries() throws Exception {
		licensed();
		// Four tasks are started back to back, and one await below covers the six kinds of rows
		// they clean.
		for (String task : List.of("Flow Continuation", "SSO Tickets", "User Trail", "OAuth2")) {
			assertEquals(200, server.startTask(task));
		}
		ServiceContainerHarness.await(() -> Stream.of("flow_continuation_token WHERE token_hash",
				"accepted_sso_tickets WHERE ticket_id", "user_trail_log WHERE message", "token WHERE type = 'OAUTH2' AND serial_id",
				"oauth2_par_request WHERE request_uri_reference", "oauth2_accepted_client_assertions WHERE jti")
				.allMatch(table -> server.count("SELECT COUNT(*) FROM " + table + " = 'expired'") == 0));
		for (String table : List.of("flow_continuation_token WHERE token_hash", "accepted_sso_tickets WHERE ticket_id",
				"user_trail_log WHERE message", "oauth2_par_request WHERE request_uri_reference",
				"oauth2_accepted_client_assertions WHERE jti")) {
			// In each of these tables the row keyed 'valid' must survive.
			assertEquals(1, server.count("SELECT COUNT(*) FROM " + table + " = 'valid'"), table);
		}
		// The orphan session is awaited on its own; 'session' stays because the valid OAUTH2 token
		// still names it.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM oauth2_session WHERE id = 'orphan'") == 0);
		assertEquals(1, server.count("SELECT COUNT(*) FROM oauth2_session WHERE id = 'session'"));
	}

	@Test
	void theCrontoChallengeTokenTaskDeletesChallengesExpiredLongerThanTheKeepDuration() throws Exception {
		licensed();
		assertEquals(200, server.startTask("Cronto Challenges"));
		// Of the two challenge tokens, only the expired one is past its expiry plus 3600 s, so
		// exactly one remains, and it must be the one keyed 'valid'.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM token WHERE type = 'CRONTOCHALLENGE'") == 1);
		assertEquals(1, server.count("SELECT COUNT(*) FROM token WHERE type = 'CRONTOCHALLENGE' AND serial_id = 'valid'"));
	}

	/**
	 * An e-mail address waiting for its verification code longer than a day is dropped with its code,
	 * unless the account waits for that verification.
	 */
	@Test
	void theNewEmailCleanUpDropsUnverifiedAddressesAndTheirCodes() throws Exception {
		licensed();
		assertEquals(200, server.startTask("New Emails"));
		// The test waits on token 21 only. Once it is gone, switcher's address must be cleared,
		// while verifier keeps both token 22 and its address.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM token WHERE token_id = 21") == 0);
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'switcher' AND new_email IS NULL"));
		assertEquals(1, server.count("SELECT COUNT(*) FROM token WHERE token_id = 22"));
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'verifier' AND new_email IS NOT NULL"));
	}

	@Test
	void theLogCleanupKeepsTheNewestMatchingFilesOnly() throws Exception {
		licensed();
		assertEquals(200, server.startTask("Log Files"));
		// Waits on a file the task must remove. With one file kept, only the latest-day file and
		// the unmatched other.log remain.
		ServiceContainerHarness.await(() -> !Files.exists(logDirectory.resolve("test.log.2026-01-02")));
		assertEquals(Set.of("test.log.2026-01-03", "other.log"), fileNames());
	}

	@Test
	void theSelfRegisteredUsersCleanUpDeletesThoseThatNeverLoggedIn() throws Exception {
		licensed();
		assertEquals(200, server.startTask("Self-Registered Users"));
		// The user who never logged in is not removed but flagged deleted = 1; joiner, who has a
		// first login, keeps deleted = 0.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'newbie' AND deleted = 1") == 1);
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'joiner' AND deleted = 0"));
	}

	/** A duration the parser can't read stops the configuration before activation. */
	@Test
	void aMalformedRetentionTimeIsRefusedByTheTasksValidator(@TempDir Path dir) throws Exception {
		// The two plugins share the same task type and differ only in logRetentionTime, so the
		// validator's outcome depends on that value alone.
		Path file = Files.writeString(dir.resolve("iam-config.yaml"), """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: bad
				    displayName: Bad
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.usertrail.UserTrailLogCleanupTaskConfig
				    properties:
				      logRetentionTime: a week
				  - id: good
				    displayName: Good
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.task.usertrail.UserTrailLogCleanupTaskConfig
				    properties:
				      logRetentionTime: 7d 12h
				""");
		// Loaded straight from the file with the common environment, without starting a server.
		var dictionary = PluginConfigurationDictionaryUtils.loadDictionaryFromFile(file, ConfigFormat.YAML_FORMAT,
				Optional::empty, ConfigurationEnvironment::common);
		// 'a week' must throw PropertyConstraintViolationException, while the combined '7d 12h'
		// must pass without throwing, so day and hour parts can be mixed in one value.
		assertThrows(PropertyConstraintViolationException.class, () -> UserTrailLogCleanupTaskConfig.validateLogRetentionPeriod(
				dictionary.getByUuid("bad"), ConfigurationEnvironment.common(), ConfigurationContext.defaultContext(), Environment.CURRENT_VM));
		UserTrailLogCleanupTaskConfig.validateLogRetentionPeriod(dictionary.getByUuid("good"), ConfigurationEnvironment.common(),
				ConfigurationContext.defaultContext(), Environment.CURRENT_VM);
	}

	private static void licensed() throws Exception {
		// Every test that starts a task calls this first.
		server.licensed(Set.of("AirlockIAM", "OAuthServer", "SelfRegistration"), 1);
	}

	private static Set<String> fileNames() throws Exception {
		// The names are collected into a set, so their order doesn't matter in the comparison;
		// try-with-resources closes the directory stream.
		try (Stream<Path> files = Files.list(logDirectory)) {
			return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	/**
	 * server(...), scheduler(...), schedule(...) and users() are static helpers of the harness.
	 * Every schedule name here must equal the name a test passes to startTask. The lines after
	 * users() are indented as properties of the persister it opens, and they add the first-login,
	 * self-registration, lock-reason and new_email mappings that the clean-ups read.
	 */
	private static String config(String jdbcUrl) {
		// t fills %1$s as the common package of the task classes; %2$s gets the log directory.
		String t = "com.taldezo.iam.servicecontainer.app.application.configuration.task.";
		return server("""
				      serviceContainerSharedSecret: sc-secret
				      acceptedSsoTicketRepository:
				        ref: sso-ticket-repository
				  - id: sso-ticket-repository
				    displayName: Accepted SSO Tickets
				    type: com.taldezo.iam.common.application.configuration.sso.PersistentAcceptedSsoTicketRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				""", "scheduler")
				+ scheduler("flow-continuation", "sso-tickets", "user-trail", "oauth2", "cronto-challenges", "log-files",
						"self-registered-users", "new-emails")
				+ schedule("Flow Continuation", "flow-continuation-task")
				+ schedule("SSO Tickets", "sso-tickets-task")
				+ schedule("User Trail", "user-trail-task")
				+ schedule("OAuth2", "oauth2-task")
				+ schedule("Cronto Challenges", "cronto-task")
				+ schedule("Log Files", "log-task")
				+ schedule("Self-Registered Users", "self-reg-task")
				+ schedule("New Emails", "new-emails-task")
				+ """
				  - id: flow-continuation-task
				    displayName: Flow Continuation Token Clean-up
				    type: %1$scontinuation.FlowContinuationTokenCleanupTaskConfig
				    properties:
				      keepExpiredTokens: 1d
				      repository:
				        ref: flow-continuation-repository
				  - id: flow-continuation-repository
				    displayName: Flow Continuation Repository
				    type: com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				  - id: sso-tickets-task
				    displayName: Accepted SSO Tickets Clean-up
				    type: %1$ssso.AcceptedSsoTicketsCleanupTaskConfig
				    properties:
				      acceptedSsoTicketRepository:
				        ref: sso-ticket-repository
				  - id: user-trail-task
				    displayName: User Trail Log Clean-up
				    type: %1$susertrail.UserTrailLogCleanupTaskConfig
				    properties:
				      logRetentionTime: 7d
				      databaseRepository:
				        ref: user-trail-repository
				  - id: user-trail-repository
				    displayName: User Trail Log Repository
				    type: com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				  - id: oauth2-task
				    displayName: OAuth 2.0 Clean-up
				    type: %1$soauth2.OAuth2CleanupTask
				    properties:
				      sqlDataSource:
				        ref: database
				  - id: cronto-task
				    displayName: Cronto Challenge Clean-up
				    type: %1$stoken.TokenTaskConfig
				    properties:
				      strategy:
				        ref: cronto-strategy
				  - id: cronto-strategy
				    displayName: Cronto Challenge Clean-up Strategy
				    type: %1$stoken.CrontoChallengeTokenCleanUpStrategyConfig
				    properties:
				      secondsToKeepChallengeToken: "3600"
				      tokenDataProvider:
				        ref: token-data
				  - id: new-emails-task
				    displayName: New Email Clean-up
				    type: %1$stoken.TokenTaskConfig
				    properties:
				      strategy:
				        type: %1$stoken.NewEmailCleanUpStrategyConfig
				        properties:
				          tokenDataProvider: {ref: token-data}
				          userPersister: {ref: users}
				  - id: log-task
				    displayName: Log Clean-up
				    type: %1$sLogCleanupTask
				    properties:
				      numberOfLogFilesToKeep: "1"
				      logDirectory: %2$s
				      logFileNamePatterns:
				        - valueList:
				            - test.log.$(timestamp)
				  - id: self-reg-task
				    displayName: Self-Registered Users Clean-up
				    type: %1$sSelfRegUsersCleanUpTask
				    properties:
				      neverLoggedInMinutes: "30"
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				""".formatted(t, logDirectory)
				+ users() + """
				      colFirstLogin: first_login
				      colSelfRegisteredFlag: self_registered
				      colSelfRegistrationDate: self_registration_date
				      colUserLockReason: lock_reason
				      contextDataColumns:
				        - pluginList:
				            - type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
				              properties:
				                contextDataName:
				                  type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				                  properties: {contextDataName: new_email}
				""" + TOKENS + database(jdbcUrl);
	}
}
