/*
 * Runs one service container with two tasks that are never scheduled: a user sync from source_user
 * to target_user, and an XML file import into medusa_user. Each test starts its task through the
 * harness's startTask and polls the database for the result. start() creates the import
 * directories before the harness because config() formats their paths into the import task. It
 * then builds the two extra tables and seed rows once the database exists. The tests share the
 * container and tables and have no fixed order, so each licenses itself.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.IN_MEMORY_SSO_TICKETS;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.contextData;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.scheduler;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.userPersister;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * User sync between two user stores and the XML file import of the service container (SC-4),
 * started through StartTaskServlet; past the licence check by the test's own activation of the
 * module's configuration.
 */
class ServiceContainerUserDataTest {

	@TempDir
	static Path configRoot;

	private static ServiceContainerHarness server;
	private static Path incoming;
	private static Path processed;

	@BeforeAll
	static void start() throws Exception {
		// Created before the harness, since config() reads incoming and processed while the
		// harness builds the config.
		incoming = Files.createDirectories(configRoot.resolve("import/incoming"));
		processed = Files.createDirectories(configRoot.resolve("import/processed"));
		server = new ServiceContainerHarness(configRoot, ServiceContainerUserDataTest::config);
		// Copies medusa_user's columns without its rows, so the source and target persisters see
		// the same layout as the users persister.
		server.update("CREATE TABLE source_user AS SELECT * FROM medusa_user WITH NO DATA");
		server.update("CREATE TABLE target_user AS SELECT * FROM medusa_user WITH NO DATA");
		// Source holds sam and ursula (Ursula), target holds ursula (Ulla) and olaf. The sync
		// should therefore make one insert, one givenname update and one delete.
		for (String[] user : new String[][] {{"source_user", "sam", "Sam"}, {"source_user", "ursula", "Ursula"},
				{"target_user", "ursula", "Ulla"}, {"target_user", "olaf", "Olaf"}}) {
			server.update("INSERT INTO " + user[0] + " (username, givenname, locked, failed_logins, deleted) VALUES (?, ?, 0, 0, 0)", user[1], user[2]);
		}
		// Surname K-1 is what the import matches, since contract is the user identifier and maps
		// to surname.
		server.update("INSERT INTO medusa_user (username, givenname, surname) VALUES ('known', 'Kim', 'K-1')");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void userSyncInsertsUpdatesAndDeletesTargetUsersAfterTheSource() throws Exception {
		server.licensed(Set.of("AirlockIAM", "UserProvisioning"), 1);
		assertEquals(200, server.startTask("User Sync"));
		// olaf exists only in the target, so the sync flags him deleted = 1 and keeps the row.
		// After polling for that flag, the test checks the insert of sam and the update of
		// ursula's given name.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM target_user WHERE username = 'olaf' "
				+ "AND deleted = 1") == 1);
		assertEquals(1, server.count("SELECT COUNT(*) FROM target_user WHERE username = 'sam' AND givenname = 'Sam'"));
		assertEquals(1, server.count("SELECT COUNT(*) FROM target_user WHERE username = 'ursula' AND givenname = 'Ursula'"));
	}

	/**
	 * One file of version 2.0: a new user, an update of a known one, and a user that lacks a
	 * required attribute and is skipped.
	 */
	@Test
	void xmlImportCreatesAndUpdatesUsersSkipsIncompleteOnesAndMovesTheFile() throws Exception {
		server.licensed(Set.of("AirlockIAM", "UserProvisioning"), 1);
		// The importer reads this directory and moves handled files into processed.
		Files.writeString(incoming.resolve("users.xml"), """
				<commands>
				  <command id="updateusers">
				    <user_info><attribute id="contract">N-7</attribute><attribute id="name">Nina</attribute></user_info>
				    <user_info><attribute id="contract">K-1</attribute><attribute id="name">Karen</attribute></user_info>
				    <user_info><attribute id="contract">X-9</attribute></user_info>
				  </command>
				</commands>
				""");
		assertEquals(200, server.startTask("XML Import"));
		// N-7 becomes the username through usernamePattern ${contract}, and the mappings store
		// contract as surname and name as givenname.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'N-7' "
				+ "AND givenname = 'Nina' AND surname = 'N-7'") == 1);
		// The file move is awaited on its own rather than assumed done once the row appears.
		ServiceContainerHarness.await(() -> !Files.exists(incoming.resolve("users.xml")));
		// K-1 matches the known user's surname, so that user's given name becomes Karen instead of
		// a new user K-1 being created.
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'known' AND givenname = 'Karen'"));
		// X-9 lacks the required name attribute, so it is skipped and no row carries its contract.
		assertEquals(0, server.count("SELECT COUNT(*) FROM medusa_user WHERE surname = 'X-9'"));
		try (var files = Files.list(processed)) {
			assertEquals(1, files.count());
		}
	}

	/**
	 * Extends the persister entry from userPersister with its password-order column and the
	 * givenname and surname context-data columns. It then adds a DatabaseUserStoreProvider with id
	 * <id>-store over that persister. %1$s fills both the store id and its reference.
	 */
	private static String users(String id, String table) {
		return userPersister(id, id, table) + """
				      colPasswordOrderedFlag: pwd_order_new
				      contextDataColumns:
				        - pluginList:
				            - ref: givenname
				            - ref: surname
				  - id: %1$s-store
				    displayName: %1$s store
				    type: com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider
				    properties:
				      databaseUserPersister:
				        ref: %1$s
				""".formatted(id);
	}

	private static String config(String jdbcUrl) {
		// Package prefix shared by the task types, inserted as %1$s; %2$s and %3$s are the import
		// directories.
		String t = "com.taldezo.iam.servicecontainer.app.application.configuration.";
		// Both schedules use interval never, so their tasks run only when started by name. The
		// sync maps only givenname, while the import identifies users by contract and requires
		// name. The users-, source- and target-store entries it references come from users(), and
		// its context-data refs come from contextData().
		return server(IN_MEMORY_SSO_TICKETS, "scheduler") + scheduler("sync", "import") + """
				  - id: sync
				    displayName: User Sync
				    type: %1$sTaskSchedule
				    properties:
				      name: User Sync
				      interval: never
				      task:
				        ref: sync-task
				  - id: sync-task
				    displayName: User Sync Task
				    type: %1$stask.user.sync.UserSyncTaskConfig
				    properties:
				      sourceUserStore:
				        ref: source-store
				      targetUserStore:
				        ref: target-store
				      insertUsers: "true"
				      updateUsers: "true"
				      deleteUsers: "true"
				      attributeMappings:
				        - pluginList:
				            - ref: givenname-mapping
				  - id: givenname-mapping
				    displayName: Given Name Mapping
				    type: %1$stask.user.sync.ContextDataAttributeMappingConfig
				    properties:
				      sourceAttribute: givenname
				      targetAttribute: givenname
				  - id: import
				    displayName: XML Import
				    type: %1$sTaskSchedule
				    properties:
				      name: XML Import
				      interval: never
				      task:
				        ref: import-task
				  - id: import-task
				    displayName: XML Import Task
				    type: %1$stask.xmlimporter.XmlFileImporterTask
				    properties:
				      inputDirectory: %2$s
				      processedDirectory: %3$s
				      userStore:
				        ref: users-store
				      usernamePattern: "${contract}"
				      userIdentifiers:
				        - valueList:
				            - contract
				      requiredUserInfoAttributes:
				        - valueList:
				            - name
				      userInfoMapping:
				        - pluginList:
				            - ref: contract-mapping
				            - ref: name-mapping
				  - id: contract-mapping
				    displayName: Contract Mapping
				    type: %1$stask.xmlimporter.UserInfoMapping
				    properties:
				      xmlAttributeId: contract
				      contextDataKey: surname
				  - id: name-mapping
				    displayName: Name Mapping
				    type: %1$stask.xmlimporter.UserInfoMapping
				    properties:
				      xmlAttributeId: name
				      contextDataKey: givenname
				""".formatted(t, incoming, processed)
				+ users("users", "medusa_user") + users("source", "source_user") + users("target", "target_user")
				+ contextData("givenname") + contextData("surname")
				+ database(jdbcUrl);
	}
}
