/*
 * Deploys the transaction approval webapp for tests and provides helpers around it. start writes
 * the texts file into the config root before the server boots, then waits until the module reports
 * its unlicensed state. config builds the YAML configuration that the server reads, and storeUsers
 * fills the user table that this configuration uses both for the back end's basic auth and for the
 * end user. license acts on a server that start has already returned. Backend sends requests under
 * the module's REST root with an optional Authorization header.
 */
package com.taldezo.iam.transactionapproval;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;
import com.taldezo.iam.transactionapproval.app.infrastructure.Configuration;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.Function;

/**
 * The transaction approval webapp of the transaction approval tests, as the start deploys it (H2 server, launcher,
 * web.xml, listener and REST applications) from a config root of the test, and the back end that calls it with HTTP
 * basic auth of a back-end account in the user table.
 */
final class TransactionApprovalServer {

	/**
	 * Credentials in user:password form; the user part matches the back-end row that storeUsers
	 * inserts, and the password part is the one it hashes there.
	 */
	static final String BACKEND = "backend:backend-secret";

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private TransactionApprovalServer() {
	}

	/** Starts the webapp, unlicensed, with the given texts and the configuration that {@code config} makes. */
	static TestServer start(Path configRoot, String texts, Function<String, String> config) throws Exception {
		// The folder is created first because Files.writeString does not create parent folders;
		// createDirectories also succeeds when the folder already exists.
		Path textsFolder = Files.createDirectories(configRoot.resolve("instances/test/transaction-approval-texts"));
		// writeString with default options truncates an existing file, so the texts from the
		// latest call replace any earlier ones.
		Files.writeString(textsFolder.resolve("strings.properties"), texts);
		// The returned server is only handed back once awaitUnlicensed has seen the module in its
		// unlicensed state.
		return TestServer.start(configRoot, "transaction-approval", config, ParameterSpec.TRANSACTION_APPROVAL_CLASSPATH)
				.awaitUnlicensed("transaction-approval");
	}

	/** Activates the module's configuration with a licence of the test for the given modules. */
	static void license(TestServer server, String... modules) throws InterruptedException {
		// The lambda is handed to TestServer.license unevaluated; it is true only when global
		// config activation is on and the module's Configuration singleton also reports itself
		// licensed.
		server.license(TransactionApprovalApp.TRANSACTION_APPROVAL_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), modules);
	}

	/** The back-end account and the end user "alice" with the given mobile number, in the user table. */
	static void storeUsers(String jdbcUrl, String aliceMtanNumber) throws Exception {
		// The password is hashed with SHA-256 and hex-encoded, the same chain that config declares
		// for the back-end password repository, so basic auth can compare against this column; the
		// bytes are decoded as UTF-8 to store them as text.
		String backendHash = new String(new SHA256HexPasswordHash().getPasswordHash("backend-secret"), StandardCharsets.UTF_8);
		// Connects with the same database user and password as the config's database entry.
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO medusa_user (username, pwd_hash, mtan_number) VALUES (?, ?, ?)")) {
			// The back-end row has a password hash but no mobile number; alice has no password,
			// only the mobile number that the mTAN credential persister reads from the mtan_number
			// column.
			for (String[] user : new String[][] {{"backend", backendHash, null}, {"alice", null, aliceMtanNumber}}) {
				statement.setString(1, user[0]);
				statement.setString(2, user[1]);
				statement.setString(3, user[2]);
				// One prepared statement is reused, so each pass rebinds all three parameters and
				// inserts exactly one row.
				statement.executeUpdate();
			}
		}
	}

	/**
	 * The webapp with the given flows and further entries, on the test's database: the back end authenticates with
	 * basic auth against the user table, the user is identified by name and the transaction data is the amount.
	 */
	static String config(String jdbcUrl, String entries, String... flows) {
		// Each flow becomes a YAML list item under pluginList; after the text block strips its
		// common indentation, "- pluginList:" sits at 8 spaces, so the 12-space refs nest under
		// it.
		StringBuilder flowList = new StringBuilder();
		for (String flow : flows) {
			flowList.append("            - ref: ").append(flow).append('\n');
		}
		// formatted binds only to the last text block, so only its %s receives jdbcUrl; entries is
		// spliced in unformatted and must hold list items at the "  - id:" indentation, ending
		// with a newline.
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: transaction-approval
				    displayName: transaction-approval
				    type: com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp
				    properties:
				      flows:
				        - pluginList:
				""" + flowList + """
				      userStore:
				        ref: user-store
				      requestAuthentication:
				        ref: backend-authentication
				      stateRepository:
				        ref: state-repository
				      fixedResponseDuration: "0"
				""" + entries + """
				  - id: identify
				    displayName: Identify User
				    type: com.taldezo.iam.flow.shared.application.configuration.identification.UserIdentifyingStepConfig
				  - id: parameters
				    displayName: Transaction Data
				    type: com.taldezo.iam.transactionapproval.application.configuration.parameter.TransactionApprovalParameterStepConfig
				    properties:
				      messageParameters:
				        - pluginList:
				            - ref: amount
				  - id: amount
				    displayName: Amount
				    type: com.taldezo.iam.flow.shared.application.configuration.HttpParameterSpec
				    properties:
				      attributeName: amount
				  - id: user-store
				    displayName: User Store
				    type: com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider
				    properties:
				      databaseUserPersister:
				        ref: users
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
				      colFailedLogins: failed_logins
				      colRoleString: roles
				      colDeleted: deleted
				  - id: backend-authentication
				    displayName: Back-End Authentication
				    type: com.taldezo.iam.common.application.configuration.credential.BasicAuthRequestAuthenticationConfig
				    properties:
				      passwordRepository:
				        ref: backend-passwords
				  - id: backend-passwords
				    displayName: Back-End Passwords
				    type: com.taldezo.iam.common.application.configuration.password.repository.ExternalDatabasePasswordRepositoryConfig
				    properties:
				      userStore:
				        ref: user-store
				      hashFunction:
				        ref: backend-password-hash
				  - id: backend-password-hash
				    displayName: Back-End Password Hash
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
				  - id: state-repository
				    displayName: State Repository
				    type: com.taldezo.iam.core.application.configuration.state.InMemoryStateRepositoryConfig
				  - id: database
				    displayName: Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				""".formatted(jdbcUrl);
	}

	/** A back end with its own session cookie, authenticating each request with the given user:password. */
	record Backend(Browser browser, String credentials) {

		/**
		 * Every relative path a Backend sends is resolved against the module's REST root; each
		 * instance gets a new Browser, and so its own session cookie and its own flow.
		 */
		Backend(TestServer server, String credentials) {
			this(new Browser(server.url("/transaction-approval/rest/transaction-approval")), credentials);
		}

		/**
		 * A null body is sent as "{}", so steps that take no input still receive a JSON object.
		 */
		HttpResponse<String> post(String path, String json) throws Exception {
			return send(browser.request(path).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json == null ? "{}" : json)));
		}

		/**
		 * With null credentials no Authorization header is added, which the 401 test relies on;
		 * the header is set on the caller's builder before sending.
		 */
		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			if (credentials != null) {
				request.header("Authorization", TestServer.basic(credentials));
			}
			return browser.send(request);
		}
	}
}
