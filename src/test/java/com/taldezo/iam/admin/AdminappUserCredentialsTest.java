/*
 * Runs the admin webapp once for the whole class and drives its user and credential REST endpoints
 * over HTTP, checking only status codes and fragments of the response bodies. start builds the
 * server's configuration from the example YAML by string insertion, then waits until the app
 * reports ready. Each test first activates the licence, then logs in a fresh cookie-keeping
 * Session, creates a user of its own and calls the endpoints through the request and post
 * builders. start must run before any test, since it sets the shared server and moduleUrl that
 * every request uses.
 */
package com.taldezo.iam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.testsupport.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user's roles, context data, password, validity, statistics, search and CSV export, and the
 * user's credentials (OATH, matrix card, Cronto, certificate, secret questions, generic token, FIDO,
 * OAuth 2.0, account link, Vasco, bulk token migration) through the Adminapp's REST API, started as {@link AdminappTest} starts it and called as an outside caller
 * calls it (session cookie, CSRF header, JSON:API documents), past the licence check by the
 * test's own activation with a licence of the test.
 */
class AdminappUserCredentialsTest {

	/**
	 * Read relative to the working directory of the test run, then rewritten by start before the
	 * server gets it.
	 */
	private static final String EXAMPLE_CONFIG = "example-config/instances/demo/iam-config.yaml";
	/**
	 * Swapped for the JDBC URL the test server hands to the configuration lambda, so the example's
	 * database address never reaches the server.
	 */
	private static final String EXAMPLE_JDBC_URL = "jdbc:h2:tcp://localhost:9001/iamdb";
	/**
	 * Swapped for a file in the test's own instance directory, so the configuration never points
	 * at the example's messages file.
	 */
	private static final String EXAMPLE_MESSAGES_FILE = "instances/demo/maintenance-messages.properties";
	/**
	 * Must match the admin password the example configuration accepts; login sends it and fails
	 * the test on anything but 200.
	 */
	private static final String ADMIN_PASSWORD = "Admin-Demo-2026";
	/**
	 * Content type of the JSON:API documents the user, role, context-data, validity, certificate
	 * and generic-token calls send.
	 */
	private static final String JSON_API = "application/vnd.api+json";

	// the example configuration leaves these out; the test's copy grants the password actions,
	// offers one role and the password token, turns on the CSV export and maps the validity, password and one context
	// data column of the user table
	private static final String ACCESS_CONTROL = "      viewLicense: superadmin\n";
	/**
	 * Inserted right after ACCESS_CONTROL and at its six-space indentation, so these entries land
	 * in the same access-control map as viewLicense.
	 */
	private static final String USER_CREDENTIAL_RIGHTS = "      generatePassword: superadmin\n      triggerPasswordReset: superadmin\n"
			+ "      orderNewToken: superadmin\n      unorderNewToken: superadmin\n      deleteToken: superadmin\n      activateToken: superadmin\n"
			+ "      deactivateToken: superadmin\n      manageTokens: superadmin\n      manageOAuth2Consents: superadmin\n"
			+ "      viewOathOtpTokenSecret: superadmin\n";
	/**
	 * Serves only as an anchor: String.replace appends USER_SETTINGS after its exact text, and if
	 * the indentation ever differs the insertion silently does nothing.
	 */
	private static final String USER_DATA_SOURCE = "      userDataSource:\n        ref: adminapp-user-data-source\n";
	/**
	 * The pluginList refs must match ids defined in USER_COLUMNS or TOKENS; availableUserRoles
	 * offers the one role the role test adds, and export points at the CSV export the filter test
	 * uses.
	 */
	private static final String USER_SETTINGS = "      authenticationTokens:\n        - pluginList:\n            - ref: adminapp-password-token\n"
			+ "            - ref: x-oath\n            - ref: x-matrix\n            - ref: x-cronto\n            - ref: x-fido\n            - ref: x-cert\n"
			+ "            - ref: x-questions\n            - ref: x-generic\n            - ref: x-oauth2\n            - ref: x-vasco\n"
			+ "      allowBulkChanges: true\n      rememberMeManagementEnabled: true\n      rememberMeSettings: {ref: sc-remember-me}\n"
			+ "      accountLinkManagementConfig:\n        type: com.taldezo.iam.admin.application.configuration.accountlink.AccountLinkManagementConfig\n"
			+ "        properties: {accountLinkPersister: {type: com.taldezo.iam.common.application.configuration.accountlink.persistence"
			+ ".AccountLinkDatabasePersisterConfig, properties: {sqlDataSource: {ref: h2-database}}}}\n"
			+ "      availableUserRoles:\n        - valueList:\n            - customer\n      export:\n        ref: adminapp-users-export\n";
	/**
	 * Anchor that ends the user persister's properties; start inserts USER_COLUMNS in front of its
	 * second line, giving "colDeleted" line, then USER_COLUMNS, then the locking-settings entry.
	 */
	private static final String USER_PERSISTER_END = "      colDeleted: deleted\n  - id: adminapp-locking-settings\n";
	/**
	 * The first lines extend the persister's column map, and the rest opens new top-level entries
	 * at two-space indentation; the contextDataName givenname is the attribute the context-data
	 * test patches and reads back.
	 */
	private static final String USER_COLUMNS = "      colUserNotValidBefore: not_valid_before\n      colUserNotValidAfter: not_valid_after\n"
			+ "      colAuthMethod: auth_method\n      colNextAuthMethod: next_auth_method\n      colAuthMigrationDate: auth_migration_date\n"
			+ "      colSecretQuestionsEnabled: secret_questions_enabled\n"
			+ "      colPasswordChangeForced: pwd_chg_enf\n      colNextEnforcedPasswordChange: pwd_next_chg\n"
			+ "      colPasswordGenerationDate: pwd_lat_gen\n      colLatestPasswordChange: pwd_lat_chg\n"
			+ "      contextDataColumns:\n        - pluginList:\n            - ref: adminapp-user-givenname\n"
			+ "  - id: adminapp-user-givenname\n    displayName: Given Name\n"
			+ "    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig\n"
			+ "    properties:\n      contextDataName:\n        ref: adminapp-user-givenname-name\n"
			+ "  - id: adminapp-user-givenname-name\n    displayName: Given Name Key\n"
			+ "    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig\n"
			+ "    properties:\n      contextDataName: givenname\n"
			+ "  - id: adminapp-password-token\n    displayName: Password\n"
			+ "    type: com.taldezo.iam.admin.application.configuration.password.PasswordTokenController\n"
			+ "    properties:\n      passwordSettings:\n        ref: adminapp-user-password-settings\n      userStore:\n        ref: adminapp-user-store\n"
			+ "  - id: adminapp-user-password-settings\n    displayName: User Password Settings\n"
			+ "    type: com.taldezo.iam.core.misc.authen.PasswordSettings\n"
			+ "    properties:\n      passwordService:\n        ref: adminapp-user-password-service\n      newPasswordUnlocksUser: true\n"
			+ "      passwordPolicy:\n        type: com.taldezo.iam.core.misc.impl.authen.SimplePasswordPolicy\n"
			+ "        properties: {requiredCharacters: NO_RESTRICTION, noSillyPasswords: false}\n"
			+ "  - id: adminapp-user-password-service\n    displayName: User Password Service\n"
			+ "    type: com.taldezo.iam.core.misc.impl.authen.PersisterPasswordService\n"
			+ "    properties:\n      userStore:\n        ref: adminapp-user-store\n      hashFunction:\n        ref: adminapp-password-hash\n"
			+ "  - id: adminapp-users-export\n    displayName: CSV Users Export\n"
			+ "    type: com.taldezo.iam.admin.application.configuration.users.CsvUsersExportConfig\n";

	// the token controllers, each on the example's H2 database
	private static final String TOKENS = """
			  - id: x-oath
			    displayName: X OATH
			    type: com.taldezo.iam.admin.application.configuration.oathotp.OathOtpTokenController
			    properties:
			      oathOtpSettings: {ref: x-oath-settings}
			  - id: x-oath-settings
			    displayName: X OATH Settings
			    type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings
			    properties:
			      password: db-secret
			      tokenType: {type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.TotpChallengeHandler}
			      credentialPersister:
			        type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseCredentialPersister
			        properties: {sqlDataSource: {ref: h2-database}, credentialTableName: medusa_user, colUserName: username,
			          colStringCredentialData: oathotp_data, colCredentialSerial: oathotp_serial, colCredentialGenerationDate: oathotp_gen_date}
			  - id: x-matrix
			    displayName: X Matrix
			    type: com.taldezo.iam.admin.application.configuration.matrixcard.MatrixTokenController
			    properties:
			      tokenListPersister:
			        type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseTokenListPersister
			        properties: {sqlDataSource: {ref: h2-database}, tokenListTableName: medusa_user, colUserName: username,
			          colTokenList: matrix_current_list, colNewTokenList: matrix_next_list, colListActive: matrix_active,
			          colGenerationTimeStamp: matrix_gen_date, colDeliveryTimeStamp: matrix_del_date,
			          colNewListOrdered: matrix_order_new, colNewListOrderedUser: matrix_order_user, colNewListOrderedDate: matrix_order_date}
			      matrixCardGenerator:
			        type: com.taldezo.iam.admin.application.configuration.matrixcard.MatrixCardGeneratorConfig
			        properties:
			          tokenAlphabet: DIGITS
			          tokenLength: 4
			          tokensPerList: 20
			          hashFunction: {ref: adminapp-password-hash}
			          outputDirectory: LETTERS
			          tokenListRenderer:
			            type: com.taldezo.iam.core.misc.impl.renderer.TextFileTokenListRenderer
			            properties: {listMode: MATRIX, tokensPerLine: 5}
			  - id: x-cronto
			    displayName: X Cronto
			    type: com.taldezo.iam.admin.application.configuration.cronto.CrontoTokenController
			    properties:
			      crontoHandler:
			        type: com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler
			        properties: {tokenDataProvider: {ref: x-token-data}}
			  - id: x-fido
			    displayName: X FIDO
			    type: com.taldezo.iam.admin.application.configuration.fido.FidoTokenControllerConfig
			    properties:
			      repository: {type: com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig, properties: {sqlDataSource: {ref: h2-database}}}
			  - id: x-cert
			    displayName: X Certificates
			    type: com.taldezo.iam.admin.application.configuration.certificate.CertificateTokenController
			    properties:
			      tokenDataProvider: {ref: x-token-data}
			  - id: x-questions
			    displayName: X Secret Questions
			    type: com.taldezo.iam.admin.application.configuration.secretquestion.SecretQuestionsTokenController
			    properties:
			      userStoreProvider: {ref: adminapp-user-store}
			      secretQuestionsSettings:
			        type: com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings
			        properties:
			          tokenDataProvider: {ref: x-token-data}
			          hashFunctionPlugin: {ref: adminapp-password-hash}
			          questionResourceKeys:
			            - valueList: [question.pet, question.city]
			  - id: x-generic
			    displayName: X Generic
			    type: com.taldezo.iam.admin.application.configuration.generic.GenericTokenControllerConfig
			    properties:
			      id: GENERIC1
			      tokenEndpoint:
			        type: com.taldezo.iam.admin.application.configuration.generic.TokenEndpointConfig
			        properties:
			          tokenRepository:
			            type: com.taldezo.iam.admin.application.configuration.generic.TokenBasedGenericTokenRepositoryConfig
			            properties: {tokenDataProvider: {ref: x-token-data}}
			  - id: x-oauth2
			    displayName: X OAuth2
			    type: com.taldezo.iam.admin.application.configuration.oauth2.OAuth2TokenController
			    properties:
			      tokenDataProvider: {ref: x-token-data}
			      sessionRepository: {type: com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig, properties: {sqlDataSource: {ref: h2-database}}}
			      consentRepository: {type: com.taldezo.iam.oauth2.application.configuration.consentstorage.OAuth2ConsentRepositoryConfig, properties: {sqlDataSource: {ref: h2-database}}}
			  - id: x-vasco
			    displayName: X Vasco
			    type: com.taldezo.iam.admin.application.configuration.vasco.VascoOtpTokenControllerConfig
			  - id: x-vasco-manager
			    displayName: X Vasco Manager
			    type: com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoOtpTokenManager
			    properties:
			      tokenDataProvider: {ref: x-token-data}
			      vascoHandler: {type: com.taldezo.iam.core.misc.util.vasco.NativeVascoHandler}
			  - id: x-token-data
			    displayName: X Token Data
			    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
			    properties:
			      tokenPersister: {ref: x-tokens}
			  - id: x-tokens
			    displayName: X Tokens
			    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
			    properties: {sqlDataSource: {ref: h2-database}, tokenTable: token, tokenColTokenId: token_id, tokenColType: type,
			      tokenColSerialId: serial_id, tokenColActive: active, tokenColActivationDate: activation_date,
			      tokenColObsoletesTokenId: obsoletes_token_id, tokenColValidityRangeLower: validity_range_lower,
			      tokenColValidityRangeUpper: validity_range_upper, tokenColGenerationDate: generation_date,
			      tokenColFirstUsageDate: first_usage_date, tokenColLatestUsageDate: latest_usage_date, tokenColTotalUsages: total_usages,
			      tokenColTokenData: token_data, tokenColActivatesTokenId: activates_token_id,
			      tokenColGenericDataElement1: generic_data_element_1,
			      tokenColGenericDataElement2: generic_data_element_2,
			      tokenColGenericDataElement3: generic_data_element_3,
			      tokenColGenericDataElement4: generic_data_element_4,
			      tokenColGenericDataElement5: generic_data_element_5,
			      tokenColGenericDataElement6: generic_data_element_6,
			      tokenColGenericDataElement7: generic_data_element_7,
			      tokenColGenericDataElement8: generic_data_element_8,
			      tokenColGenericDataElement9: generic_data_element_9,
			      tokenColGenericDataElement10: generic_data_element_10,
			      tokenColGenericDataElement11: generic_data_element_11,
			      tokenColGenericDataElement12: generic_data_element_12,
			      tokenAssignmentTable: token_assignment, tokenAssignmentColTokenId: ta_token_id, tokenAssignmentColUser: ta_user,
			      tokenAssignmentColAssignmentDate: ta_assignment_date, tokenAssignmentColAssignmentUser: ta_assignment_user,
			      tokenAssignmentColOrderNew: ta_order_new, tokenAssignmentColOrderNewUser: ta_order_new_user, tokenAssignmentColOrderNewDate: ta_order_new_date}
			""";

	/**
	 * A PEM certificate whose subject the certificate test expects to come back as CN=u1; it is
	 * sent with its line breaks escaped.
	 */
	private static final String CERTIFICATE = """
			-----BEGIN CERTIFICATE-----
			MIIBcDCCARegAwIBAgIUCoF5jQoEyJW9suxi5Si0AihTX9wwCgYIKoZIzj0EAwIw
			DTELMAkGA1UEAwwCdTEwIBcNMjYxMjE1MDEyMzI0WhgPMjEyNjExMjEwMTIzMjRa
			MA0xCzAJBgNVBAMMAnUxMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9V+R/bnp
			pl88nmpZxX/SsZ9x80DNA9Vpw1BvZohUVKF6YfYgtlNgIzkVFstgeEjxf9YQC8jP
			fD288IHCeIKwe6NTMFEwHQYDVR0OBBYEFJ46kH7PCs+9uNHJ/MEsgucPAP8IMB8G
			A1UdIwQYMBaAFJ46kH7PCs+9uNHJ/MEsgucPAP8IMA8GA1UdEwEB/wQFMAMBAf8w
			CgYIKoZIzj0EAwIDRwAwRAIgA3D82PLMlny2KkC+SPFO7NA/03gvdjRTwMPy3W13
			btsCIE9gWFzCtx/CS3uYsU/wO1YxBquDx0mSg0IEiA3Gb9tu
			-----END CERTIFICATE-----
			""";

	/**
	 * JUnit fills this static field before the BeforeAll method runs, giving one directory shared
	 * by all tests of the class.
	 */
	@TempDir
	static Path configRoot;

	/**
	 * Set once in start and shared by every test; tests therefore share one database and must use
	 * distinct user names.
	 */
	private static TestServer server;
	/**
	 * Base URL of the module; request prepends it to every path.
	 */
	private static String moduleUrl;

	/**
	 * Builds the instance and letters directories, starts the server with the rewritten
	 * configuration, then blocks until the app is ready.
	 */
	@BeforeAll
	static void start() throws Exception {
		// The instance directory holds the maintenance messages file the rewritten configuration
		// points at.
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		// Output directory for the matrix card generator: TOKENS carries the placeholder LETTERS,
		// replaced with this path before it is appended.
		Path letters = Files.createDirectories(instance.resolve("letters"));
		// the webapp takes its classes from the class path of the test, so that the test reaches
		// the module's configuration container
		server = TestServer.start(configRoot, "adminapp", jdbcUrl -> TestServer.read(Path.of(EXAMPLE_CONFIG)).replace(EXAMPLE_JDBC_URL, jdbcUrl)
				.replace(EXAMPLE_MESSAGES_FILE, instance.resolve("maintenance-messages.properties").toString())
				.replace(ACCESS_CONTROL, ACCESS_CONTROL + USER_CREDENTIAL_RIGHTS)
				.replace(USER_DATA_SOURCE, USER_DATA_SOURCE + USER_SETTINGS)
				.replace("        ref: adminapp-license-analytics\n", "        ref: adminapp-license-analytics\n      tokens:\n"
						+ "        type: com.taldezo.iam.admin.application.configuration.tokens.TokensConfiguration\n"
						+ "        properties: {tokenManagers: [{pluginList: [{ref: x-vasco-manager}]}]}\n")
				.replace(USER_PERSISTER_END, USER_PERSISTER_END.replace("  - id:", USER_COLUMNS + "  - id:"))
				+ TOKENS.replace("LETTERS", letters.toString()), ParameterSpec.ADMINAPP_CLASSPATH);
		// Taken before the waits, because the readiness lambda below builds its URLs from
		// moduleUrl.
		moduleUrl = server.url("/auth-admin");

		// Waits for the named app state first; only then does polling the health endpoint make
		// sense.
		server.awaitState("adminapp", "SUCCESS");
		// Polls with a new, not logged-in Session, so the readiness endpoint must answer 200
		// without a session cookie.
		TestServer.await(() -> get(new Session(), "/rest/health/ready").statusCode() == 200);
	}

	/**
	 * Runs once after all tests, since the server is shared by the class.
	 */
	@AfterAll
	static void stop() throws Exception {
		// Stops the one server start created; any state the tests left in its database goes with
		// it.
		server.stop();
	}

	@Test
	void rolesAreAddedAndRemovedAndContextDataIsViewedAndEdited() throws Exception {
		Session session = licensedSession();
		createUser(session, "bob");
		// The role id must be one of availableUserRoles in USER_SETTINGS; the configuration offers
		// only this one.
		HttpResponse<String> added = session.send(post("/rest/users/bob/roles", JSON_API,
				"{\"data\":{\"type\":\"user.role\",\"id\":\"customer\"}}"));
		assertEquals(201, added.statusCode(), added.body());
		HttpResponse<String> roles = session.send(request("/rest/users/bob/roles").GET());
		assertTrue(roles.body().contains("{\"type\":\"user.role\",\"id\":\"customer\""), roles.body());
		// Removal is checked twice: 204 on the DELETE and then 404 when the same role is read
		// again.
		HttpResponse<String> removed = session.send(request("/rest/users/bob/roles/customer").header("Content-Type", "application/json").DELETE());
		assertEquals(204, removed.statusCode(), removed.body());
		assertEquals(404, session.send(request("/rest/users/bob/roles/customer").GET()).statusCode());

		HttpResponse<String> context = session.send(request("/rest/users/bob/context-data").GET());
		assertEquals(200, context.statusCode(), context.body());
		// PATCH carries a JSON:API document whose id is the user name and whose attribute key is
		// the context data name configured in USER_COLUMNS.
		HttpResponse<String> patched = session.send(request("/rest/users/bob/context-data").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"user.context-data\",\"id\":\"bob\",\"attributes\":{\"givenname\":\"Bob\"}}}")));
		assertEquals(200, patched.statusCode(), patched.body());
		assertTrue(session.send(request("/rest/users/bob/context-data").GET()).body().contains("\"givenname\":\"Bob\""), patched.body());

		// A user that was never created yields 404 rather than an empty list.
		HttpResponse<String> unknown = session.send(request("/rest/users/nobody/roles").GET());
		assertEquals(404, unknown.statusCode(), unknown.body());
	}

	@Test
	void aPasswordIsGeneratedAndReset() throws Exception {
		Session session = licensedSession();
		createUser(session, "carol");
		// Generation takes an empty body; the response names the user it generated for.
		HttpResponse<String> generated = session.send(post("/rest/users/carol/password/generate", "application/json", ""));
		assertEquals(200, generated.statusCode(), generated.body());
		assertTrue(generated.body().contains("\"id\":\"carol\""), generated.body());
		HttpResponse<String> reset = session.send(post("/rest/users/carol/password/reset", "application/json", "{\"password\":\"Carol-New-2026\"}"));
		assertEquals(204, reset.statusCode(), reset.body());
		HttpResponse<String> password = session.send(request("/rest/users/carol/password").GET());
		assertEquals(200, password.statusCode(), password.body());

		// a password the policy rejects leaves the user locked
		assertEquals(201, session.send(post("/rest/users/carol/lock", "application/json", "{\"reason\":\"fraud\"}")).statusCode());
		HttpResponse<String> rejected = session.send(post("/rest/users/carol/password/reset", "application/json", "{\"password\":\"short\"}"));
		assertEquals(400, rejected.statusCode(), rejected.body());
		HttpResponse<String> lock = session.send(request("/rest/users/carol/lock").GET());
		assertTrue(lock.body().contains("\"reason\":\"fraud\""), lock.statusCode() + " " + lock.body());

		// The same generate call against a user that was never created must give 404.
		HttpResponse<String> unknown = session.send(post("/rest/users/nobody/password/generate", "application/json", ""));
		assertEquals(404, unknown.statusCode(), unknown.body());
	}

	@Test
	void aValidityPeriodIsSetAndTheStatisticsAreRead() throws Exception {
		Session session = licensedSession();
		createUser(session, "dave");
		HttpResponse<String> validity = session.send(request("/rest/users/dave/validity").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"user.validity\",\"id\":\"dave\",\"attributes\":"
						+ "{\"from\":\"2026-01-01T00:00:00Z\",\"until\":\"2099-01-01T00:00:00Z\"}}}")));
		assertEquals(200, validity.statusCode(), validity.body());
		HttpResponse<String> read = session.send(request("/rest/users/dave/validity").GET());
		assertEquals(200, read.statusCode(), read.body());
		// Only the until year is checked, not the full timestamp text the server returns.
		assertTrue(read.body().contains("2099"), read.body());
		HttpResponse<String> statistics = session.send(request("/rest/users/dave/statistics").GET());
		assertEquals(200, statistics.statusCode(), statistics.body());

		// Same document as above with from later than until; 400 shows the range is checked before
		// it is stored.
		HttpResponse<String> reversed = session.send(request("/rest/users/dave/validity").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"user.validity\",\"id\":\"dave\",\"attributes\":"
						+ "{\"from\":\"2099-01-01T00:00:00Z\",\"until\":\"2026-01-01T00:00:00Z\"}}}")));
		assertEquals(400, reversed.statusCode(), reversed.body());
	}

	@Test
	void usersAreFilteredAndExportedAsCsv() throws Exception {
		Session session = licensedSession();
		createUser(session, "erin");
		createUser(session, "frank");
		// The filter is percent-encoded: %3D%3D decodes to ==, so the query is username==erin.
		HttpResponse<String> filtered = session.send(request("/rest/users?filter=username%3D%3Derin").GET());
		assertEquals(200, filtered.statusCode(), filtered.body());
		assertTrue(filtered.body().contains("\"id\":\"erin\""), filtered.body());
		assertTrue(!filtered.body().contains("\"id\":\"frank\""), filtered.body());
		// %3D@ decodes to =@, and the test expects it to match frank but not erin; export=csv
		// works only because USER_SETTINGS maps the export entry.
		HttpResponse<String> csv = session.send(request("/rest/users?export=csv&filter=username%3D@fran").GET());
		assertEquals(200, csv.statusCode(), csv.body());
		assertTrue(csv.body().contains("frank") && !csv.body().contains("erin"), csv.body());

		// An export format with no configured exporter gives 400.
		HttpResponse<String> unknownFormat = session.send(request("/rest/users?export=xls").GET());
		assertEquals(400, unknownFormat.statusCode(), unknownFormat.body());
	}

	@Test
	void aPasswordChangeIsEnforcedAndCancelled() throws Exception {
		Session session = licensedSession();
		createUser(session, "grace");
		HttpResponse<String> enforced = session.send(post("/rest/users/grace/password/enforce-change", "application/json", "{}"));
		assertEquals(204, enforced.statusCode(), enforced.body());
		assertTrue(session.send(request("/rest/users/grace/password").GET()).body().contains("\"enforceChange\":true"));
		HttpResponse<String> cancelled = session.send(request("/rest/users/grace/password/enforce-change")
				.header("Content-Type", "application/json").DELETE());
		assertEquals(204, cancelled.statusCode(), cancelled.body());
		assertTrue(session.send(request("/rest/users/grace/password").GET()).body().contains("\"enforceChange\":false"));

		HttpResponse<String> unknown = session.send(post("/rest/users/nobody/password/enforce-change", "application/json", "{}"));
		assertEquals(404, unknown.statusCode(), unknown.body());
	}

	@Test
	void anOathTotpTokenIsAddedMadeTheActiveMethodSynchronizedAndDeleted() throws Exception {
		Session session = licensedSession();
		createUser(session, "heidi");
		HttpResponse<String> token = session.send(post("/rest/users/heidi/tokens/oath/totp", "application/json", "{}"));
		assertEquals(201, token.statusCode(), token.body());
		// The token id takes the form user:number, and the base32 field carries the secret because
		// viewOathOtpTokenSecret is granted in USER_CREDENTIAL_RIGHTS.
		assertTrue(token.body().contains("\"id\":\"heidi:1\"") && token.body().contains("\"base32\":\""), token.body());
		HttpResponse<String> active = session.send(post("/rest/users/heidi/authentication-method/activate", "application/json",
				"{\"method\":\"OATH_OTP\"}"));
		assertEquals(204, active.statusCode(), active.body());
		HttpResponse<String> method = session.send(request("/rest/users/heidi/authentication-method").GET());
		assertTrue(method.body().contains("OATH_OTP"), method.statusCode() + " " + method.body());
		assertEquals(200, session.send(post("/rest/users/heidi/tokens/oath/totp/heidi:1/synchronize", "application/json", "")).statusCode());
		HttpResponse<String> deleted = session.send(request("/rest/users/heidi/tokens/oath/totp/heidi:1").header("Content-Type", "application/json").DELETE());
		assertEquals(204, deleted.statusCode(), deleted.body());
		// After the delete, the exact body of an empty JSON:API list is expected, not merely an
		// empty array somewhere in it.
		assertEquals("{\"data\":[]}", session.send(request("/rest/users/heidi/tokens/oath/totp").GET()).body());

		HttpResponse<String> unknownMethod = session.send(post("/rest/users/heidi/authentication-method/activate", "application/json",
				"{\"method\":\"NO_SUCH_METHOD\"}"));
		assertEquals(400, unknownMethod.statusCode(), unknownMethod.body());
		// heidi:2 was never created, so synchronizing it gives 404.
		assertEquals(404, session.send(post("/rest/users/heidi/tokens/oath/totp/heidi:2/synchronize", "application/json", "")).statusCode());
	}

	@Test
	void aMatrixCardIsOrderedAndGeneratedAndACrontoActivationCodeIssued() throws Exception {
		Session session = licensedSession();
		createUser(session, "ivan");
		HttpResponse<String> order = session.send(post("/rest/users/ivan/tokens/matrix/order", "application/json", ""));
		assertEquals(200, order.statusCode(), order.body());
		// "admin" is the user the Session logged in as, so the order is recorded against the
		// caller.
		assertTrue(order.body().contains("\"by\":\"admin\""), order.body());
		assertTrue(session.send(request("/rest/users/ivan/tokens/matrix/order").GET()).body().contains("\"by\":\"admin\""));
		assertEquals(200, session.send(request("/rest/users/ivan/tokens/matrix/order").header("Content-Type", "application/json").DELETE()).statusCode());

		// The token must exist before activation codes can be issued for it.
		assertEquals(201, session.send(post("/rest/users/ivan/tokens/cronto", "application/json", "")).statusCode());
		HttpResponse<String> code = session.send(post("/rest/users/ivan/tokens/cronto/activation-codes", "application/json", "{}"));
		assertEquals(201, code.statusCode(), code.body());
		assertTrue(session.send(request("/rest/users/ivan/tokens/cronto/activation-codes").GET()).body()
				.contains("\"allowedNumberOfActivations\":8"));
		assertEquals(204, session.send(request("/rest/users/ivan/tokens/cronto").header("Content-Type", "application/json").DELETE()).statusCode());

		HttpResponse<String> card = session.send(post("/rest/users/ivan/tokens/matrix/cards", "application/json", ""));
		assertEquals(201, card.statusCode(), card.body());
		// Takes the first id field in the creation response as the card id; if the response put
		// another id first, the list check below would test the wrong value.
		String cardId = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(card.body()).results().findFirst().orElseThrow().group(1);
		assertTrue(session.send(request("/rest/users/ivan/tokens/matrix/cards").GET()).body().contains("\"id\":\"" + cardId + "\""));
		// Deleting a card id that does not exist gives 404.
		assertEquals(404, session.send(request("/rest/users/ivan/tokens/matrix/cards/no-such-card").header("Content-Type", "application/json").DELETE()).statusCode());
	}

	@Test
	void aCertificateIsAddedListedAndDeletedAndTextThatIsNoCertificateRefused() throws Exception {
		Session session = licensedSession();
		createUser(session, "judy");
		HttpResponse<String> added = session.send(post("/rest/users/judy/tokens/x509/certificates", JSON_API,
				"{\"data\":{\"type\":\"user.token.x509\",\"attributes\":{\"pem\":\"" + CERTIFICATE.replace("\n", "\\n") + "\"}}}"));
		assertEquals(201, added.statusCode(), added.body());
		HttpResponse<String> list = session.send(request("/rest/users/judy/tokens/x509/certificates").GET());
		assertTrue(list.body().contains("\"pem\":\"-----BEGIN CERTIFICATE-----"), list.body());
		assertTrue(list.body().contains("\"subject\":\"CN=u1\""), list.body());
		// The user holds only the certificate just added, so the first id in the list is taken as
		// its id.
		String id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(list.body()).results().findFirst().orElseThrow().group(1);
		assertEquals(204, session.send(request("/rest/users/judy/tokens/x509/certificates/" + id).header("Content-Type", "application/json").DELETE()).statusCode());

		HttpResponse<String> notPem = session.send(post("/rest/users/judy/tokens/x509/certificates", JSON_API,
				"{\"data\":{\"type\":\"user.token.x509\",\"attributes\":{\"pem\":\"not a certificate\"}}}"));
		// Text that does not parse as PEM gives 400.
		assertEquals(400, notPem.statusCode(), notPem.body());
	}

	@Test
	void secretQuestionsAreEnabledAndDisabledAndGenericTokensKept() throws Exception {
		Session session = licensedSession();
		createUser(session, "kim");
		assertEquals(204, session.send(post("/rest/users/kim/secret-questions/enable", "application/json", "")).statusCode());
		HttpResponse<String> questions = session.send(request("/rest/users/kim/secret-questions").GET());
		assertEquals(200, questions.statusCode(), questions.body());
		assertEquals(204, session.send(request("/rest/users/kim/secret-questions/enable").header("Content-Type", "application/json").DELETE()).statusCode());
		// Once secret questions are disabled, reading them gives 501 rather than an empty result.
		assertEquals(501, session.send(request("/rest/users/kim/secret-questions").GET()).statusCode());

		// GENERIC1 is the id set on x-generic in TOKENS; the path segment must match that id.
		HttpResponse<String> token = session.send(post("/rest/users/kim/tokens/generic/GENERIC1", JSON_API,
				"{\"data\":{\"type\":\"generic-token\",\"attributes\":{}}}"));
		assertEquals(201, token.statusCode(), token.body());
		String id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(token.body()).results().findFirst().orElseThrow().group(1);
		assertTrue(session.send(request("/rest/users/kim/tokens/generic/GENERIC1").GET()).body().contains("\"id\":\"" + id + "\""));
		assertEquals(204, session.send(request("/rest/users/kim/tokens/generic/GENERIC1/" + id).header("Content-Type", "application/json").DELETE()).statusCode());
		// A generic type with no configured controller gives 501, not 404.
		assertEquals(501, session.send(request("/rest/users/kim/tokens/generic/NO_SUCH_TYPE").GET()).statusCode());
	}

	@Test
	void credentialsAUserHasNotGotAreListedEmptyAndUnknownOnesRefused() throws Exception {
		Session session = licensedSession();
		createUser(session, "leo");
		// Each path must return exactly the empty JSON:API list body; the path is passed as the
		// failure message to show which one differed.
		for (String path : new String[] {"tokens/fido/credentials", "oauth2/consents", "account-links", "tokens/vasco-otp/devices"}) {
			HttpResponse<String> list = session.send(request("/rest/users/leo/" + path).GET());
			assertEquals("{\"data\":[]}", list.body(), path);
		}
		// Removing OAuth 2.0 tokens gives 204 even though the user holds none.
		assertEquals(204, session.send(request("/rest/users/leo/tokens/oauth2").header("Content-Type", "application/json").DELETE()).statusCode());
		// The OTP device licence count is read across all users; the test expects no unassigned
		// active devices in this database.
		assertTrue(session.send(request("/rest/tokens/vasco-otp/license").GET()).body().contains("\"unassignedActive\":0"));

		// The FIDO credential delete gives 400 for this id, while the consent and account-link
		// deletes below give 404.
		assertEquals(400, session.send(request("/rest/users/leo/tokens/fido/credentials/1").header("Content-Type", "application/json").DELETE()).statusCode());
		assertEquals(404, session.send(request("/rest/users/leo/oauth2/consents/1").header("Content-Type", "application/json").DELETE()).statusCode());
		assertEquals(404, session.send(request("/rest/users/leo/account-links/1").header("Content-Type", "application/json").DELETE()).statusCode());
		assertEquals(404, session.send(request("/rest/users/leo/tokens/remember-me").GET()).statusCode());
	}

	@Test
	void aBulkTokenMigrationIsStartedAndItsStateRead() throws Exception {
		Session session = licensedSession();
		createUser(session, "mia");
		HttpResponse<String> started = session.send(post("/rest/bulk-changes/user/token/migration", "application/json",
				"{\"userIds\":[\"mia\"],\"migrateTo\":[\"MATRIX\"]}"));
		assertEquals(201, started.statusCode(), started.body());
		String id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(started.body()).results().findFirst().orElseThrow().group(1);
		HttpResponse<String> state = session.send(request("/rest/bulk-changes/user/token/migration/" + id).GET());
		assertEquals(200, state.statusCode(), state.body());
		// total is 1 because exactly one user id was sent.
		assertTrue(state.body().contains("\"total\":1"), state.body());

		// The same request with no userIds must be refused with 400.
		HttpResponse<String> noUsers = session.send(post("/rest/bulk-changes/user/token/migration", "application/json", "{\"migrateTo\":[\"MATRIX\"]}"));
		assertEquals(400, noUsers.statusCode(), noUsers.body());
	}

	/**
	 * Creates a user with no attributes through a JSON:API document whose id is the user name;
	 * anything but 201 fails the calling test.
	 */
	private static void createUser(Session session, String name) throws Exception {
		HttpResponse<String> created = session.send(post("/rest/users", JSON_API,
				"{\"data\":{\"type\":\"user\",\"id\":\"" + name + "\",\"attributes\":{}}}"));
		assertEquals(201, created.statusCode(), created.body());
	}

	/**
	 * A logged-in session on the Adminapp activated through its own configuration container with
	 * a licence of the test.
	 */
	private static Session licensedSession() throws Exception {
		// The licence is set up before login, so the session is opened against an app that is
		// already licensed.
		licensed();
		Session session = new Session();
		session.login();
		return session;
	}

	/**
	 * Runs before every login, so each test sets up the licence again on the shared server.
	 */
	private static void licensed() throws Exception {
		// The condition lambda runs in the test's own JVM, which the class path given in start
		// makes possible, and holds only when the configuration is active and licensed, the app is
		// not in recovery mode and technical clients are present; the trailing strings name the
		// licence features this test needs.
		server.license(Adminapp.ADMINAPP_CONFIG_IDENTIFIER, ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed() && !Adminapp.get().isInRecoveryMode()
					&& Adminapp.get().getTechnicalClients().isPresent(), "AirlockIAM", "TechClients", "OAuthAccountLinking", "OathOtp", "ClientCertificate",
					"Cronto", "Digipass", "FIDO", "Matrixcard", "OAuthServer");
	}

	/**
	 * Every request carries the X-Same-Domain header; tests add method, body and Content-Type on
	 * the builder this returns.
	 */
	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + path)).header("X-Same-Domain", "1");
	}

	/**
	 * Sets the Content-Type and a string body; an empty string sends an empty body, which the
	 * generate and order calls use.
	 */
	private static HttpRequest.Builder post(String path, String contentType, String body) {
		return request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
	}

	/**
	 * Wraps the checked exceptions of send so the readiness lambda in start needs no try block.
	 */
	private static HttpResponse<String> get(Session session, String path) {
		try {
			return session.send(request(path).GET());
		} catch (IOException e) {
			// I/O failures become UncheckedIOException, and the wait loop receives them as
			// exceptions rather than as a false result.
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// An interrupt is wrapped in IllegalStateException as well, so the lambda ends instead
			// of returning a status.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An outside caller with its own cookie jar (the Adminapp session cookie).
	 */
	private static final class Session {

		/**
		 * A null store gives the cookie manager its in-memory default, and ACCEPT_ALL keeps the
		 * session cookie login receives, so later calls on this client are sent as the logged-in
		 * user.
		 */
		private final HttpClient client = HttpClient.newBuilder()
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

		/**
		 * Builds the request and reads the whole body as a string, so tests can inspect any body
		 * with contains.
		 */
		HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}

		/**
		 * Must run before any call that needs a session; the cookie it earns stays on this
		 * Session's client only.
		 */
		void login() throws Exception {
			// Posts the admin name and password to the public password check, which issues the
			// session cookie this Session's client then keeps.
			HttpResponse<String> response = send(post("/rest/public/password/check", "application/json",
					"{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}"));
			assertEquals(200, response.statusCode(), response.body());
		}
	}
}
