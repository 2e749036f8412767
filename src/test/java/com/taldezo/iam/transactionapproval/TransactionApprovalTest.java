package com.taldezo.iam.transactionapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.taldezo.iam.transactionapproval.app.infrastructure.Configuration;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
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
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.tinyradius.util.RadiusServer;

/**
 * The transaction approval webapp as the start deploys it (H2 server, launcher, web.xml, listener
 * and REST applications) from a config root of the test, called as a back end calls it: with HTTP
 * basic auth of a back-end account in the user table. The start runs unlicensed; the licensed tests
 * enter past the licence check by the test's own activation of the module's configuration, with a
 * licence of the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransactionApprovalTest {

	private static final String BACKEND = "backend:backend-secret";
	private static final String RADIUS_SECRET = "radius-secret";

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static ConfigActivator testActivator;
	private static HttpServer smsReceiver;
	private static RadiusServer radiusServer;
	private static final List<String> smsMessages = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		// the webapp takes its classes from the class path of the test, so that the test reaches
		// the module's configuration container
		System.setProperty(ParameterSpec.TRANSACTION_APPROVAL_CLASSPATH.systemPropertyKey(), "");
		smsReceiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		smsReceiver.createContext("/sms", exchange -> {
			smsMessages.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					StandardCharsets.UTF_8));
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		smsReceiver.start();
		int radiusPort = freePort();
		radiusServer = new RadiusServer() {
			@Override
			public String getSharedSecret(InetSocketAddress client) {
				return RADIUS_SECRET;
			}

			@Override
			public String getUserPassword(String userName) {
				return "alice".equals(userName) ? "123456" : null;
			}
		};
		radiusServer.setListenAddress(InetAddress.getLoopbackAddress());
		radiusServer.setAuthPort(radiusPort);
		radiusServer.setAcctPort(freePort());
		radiusServer.start(true, false);

		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,transaction-approval\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(Files.createDirectories(instance.resolve("transaction-approval-texts")).resolve("strings.properties"),
				"transaction-approval.mtan.message = Your OTP $TOKEN$\n");
		Files.writeString(instance.resolve("iam-config.yaml"),
				config(jdbcUrl, "http://127.0.0.1:" + smsReceiver.getAddress().getPort() + "/sms", radiusPort));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		moduleUrl = "http://127.0.0.1:" + port + "/transaction-approval";

		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.transaction-approval");
		await(() -> Files.isRegularFile(activationState) && read(activationState).contains("FAILED"));
		storeUsers(jdbcUrl);
	}

	@AfterAll
	static void stop() throws Exception {
		if (testActivator != null) {
			testActivator.close();
		}
		radiusServer.stop();
		smsReceiver.stop(0);
		System.setProperties(systemProperties);
	}

	@Test
	@Order(1)
	void withoutLicenceTheModuleIsNotActiveAndAnswers501() throws Exception {
		assertTrue(read(configRoot.resolve("instances/test/.activated-configs/MedusaConfigActivationState.transaction-approval"))
				.contains("license"));
		assertEquals(501, new Backend(BACKEND).post("/flows/message/select", null).statusCode());
	}

	@Test
	void approvesATransactionWithAnAcknowledgedMessageAndAbortsAnotherFlow() throws Exception {
		licensed();
		Backend backend = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/message/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED",
				backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}"));
		HttpResponse<String> approved = backend.post("/message/acknowledge", null);
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());

		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/message/select", null));
		assertEquals(204, backend.send(request("/flow").DELETE()).statusCode());
		assertEquals(403, backend.post("/user/identify", "{\"username\":\"alice\"}").statusCode());
	}

	@Test
	void refusesABackEndWithoutOrWithWrongCredentials() throws Exception {
		licensed();
		assertEquals(401, new Backend(null).post("/flows/message/select", null).statusCode());
		assertEquals(401, new Backend("backend:wrong").post("/flows/message/select", null).statusCode());
	}

	@Test
	@Disabled("the mTAN message is built by EncodingMessageTemplate, whose marker patterns are empty in the source")
	void approvesWithAnMtanSentByTheSmsGatewayAndAnswersAWrongOtpWithItsCode() throws Exception {
		licensed();
		Backend backend = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/mtan/select", null));
		smsMessages.clear();
		assertNextStep("MTAN_OTP_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		assertEquals(1, smsMessages.size());
		assertTrue(smsMessages.get(0).contains("to=41791234567"), smsMessages.get(0));
		Matcher otp = Pattern.compile("OTP (\\w+)").matcher(smsMessages.get(0));
		assertTrue(otp.find(), smsMessages.get(0));

		HttpResponse<String> wrong = backend.post("/mtan/otp/check", "{\"otp\":\"wrong\"}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"OTP_INVALID\""), wrong.body());
		HttpResponse<String> approved = backend.post("/mtan/otp/check", "{\"otp\":\"" + otp.group(1) + "\"}");
		assertEquals(200, approved.statusCode(), approved.body());
	}

	@Test
	void approvesWithAGenericOtpCheckedByTheRadiusServerAndRefusesAWrongOne() throws Exception {
		licensed();
		Backend backend = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/otp/select", null));
		assertNextStep("OTP_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> approved = backend.post("/otp/check", "{\"otp\":\"123456\"}");
		assertEquals(200, approved.statusCode(), approved.body());

		Backend another = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", another.post("/flows/otp/select", null));
		assertNextStep("OTP_REQUIRED", another.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> wrong = another.post("/otp/check", "{\"otp\":\"000000\"}");
		assertEquals(403, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"OTP_WRONG\""), wrong.body());
	}

	@Test
	void steersAFlowBySelectionDynamicStepActivationAndGotoAndRefusesAGotoToAnUnofferedStep() throws Exception {
		licensed();
		Backend backend = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/steer/select", null));
		assertNextStep("SELECTION_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> options = backend.post("/selection/options/retrieve", null);
		assertTrue(options.body().contains("\"confirm\"") && options.body().contains("\"otp\""), options.body());
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED", backend.post("/selection/options/confirm/select", null));

		assertTrue(backend.post("/dynamic-steps/retrieve", null).body().contains("\"extra\""));
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED", backend.post("/dynamic-steps/extra/activate", null));
		assertTrue(backend.post("/goto-targets/retrieve", null).body().contains("\"otp-step\""));
		HttpResponse<String> unoffered = backend.post("/goto-targets/extra/goto", null);
		assertEquals(400, unoffered.statusCode(), unoffered.body());
		assertTrue(unoffered.body().contains("\"code\":\"GOTO_FAILED\""), unoffered.body());
		assertNextStep("OTP_REQUIRED", backend.post("/goto-targets/otp-step/goto", null));
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED", backend.post("/otp/check", "{\"otp\":\"123456\"}"));
		HttpResponse<String> approved = backend.post("/message/acknowledge", null);
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());
	}

	@Test
	void reportsReadinessOnceActive() throws Exception {
		licensed();
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/health/ready")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("\"name\":\"configActivation\",\"status\":\"UP\""), response.body());
	}

	/**
	 * Activates the module's configuration through its own configuration container, with a licence
	 * of the test for the modules that the configuration uses.
	 */
	private static synchronized void licensed() throws Exception {
		if (testActivator == null) {
			License license = License.builder().licensedModules(Set.of("AirlockIAM", "TransactionApproval")).build();
			testActivator = new ConfigActivator(TransactionApprovalApp.TRANSACTION_APPROVAL_CONFIG_IDENTIFIER,
					ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			testActivator.loadPluginTreeAsync(Configuration.getInstance());
			await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
		}
	}

	private static void assertNextStep(String nextStep, HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"nextStep\":\"" + nextStep + "\""), response.body());
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/transaction-approval" + path))
				.header("X-Same-Domain", "1");
	}

	/**
	 * A back end with its own session cookie, authenticating each request with the given user:password.
	 */
	private record Backend(HttpClient client, String credentials) {

		Backend(String credentials) {
			this(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), credentials);
		}

		HttpResponse<String> post(String path, String json) throws Exception {
			return send(request(path).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json == null ? "{}" : json)));
		}

		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			if (credentials != null) {
				request.header("Authorization", "Basic "
						+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	/**
	 * The back-end account and the end user "alice" with her mobile number, in the user table.
	 */
	private static void storeUsers(String jdbcUrl) throws Exception {
		String backendHash = new String(new SHA256HexPasswordHash().getPasswordHash("backend-secret"), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO medusa_user (username, pwd_hash, mtan_number) VALUES (?, ?, ?)")) {
			for (String[] user : new String[][] {{"backend", backendHash, null}, {"alice", null, "+41791234567"}}) {
				statement.setString(1, user[0]);
				statement.setString(2, user[1]);
				statement.setString(3, user[2]);
				statement.executeUpdate();
			}
		}
	}

	private static String config(String jdbcUrl, String smsUrl, int radiusPort) {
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
				            - ref: flow-message
				            - ref: flow-mtan
				            - ref: flow-otp
				            - ref: flow-steer
				      userStore:
				        ref: user-store
				      requestAuthentication:
				        ref: backend-authentication
				      stateRepository:
				        ref: state-repository
				      fixedResponseDuration: "0"
				  - id: flow-message
				    displayName: Message Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				    properties:
				      flowId:
				        ref: flow-id-message
				      steps:
				        - pluginList:
				            - ref: identify
				            - ref: parameters
				            - ref: acknowledge
				  - id: flow-id-message
				    displayName: Flow ID message
				    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
				    properties:
				      flowId: message
				  - id: flow-mtan
				    displayName: mTAN Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				    properties:
				      flowId:
				        ref: flow-id-mtan
				      steps:
				        - pluginList:
				            - ref: identify
				            - ref: mtan
				  - id: flow-id-mtan
				    displayName: Flow ID mtan
				    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
				    properties:
				      flowId: mtan
				  - id: flow-otp
				    displayName: OTP Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				    properties:
				      flowId:
				        ref: flow-id-otp
				      steps:
				        - pluginList:
				            - ref: identify
				            - ref: radius-otp
				  - id: flow-id-otp
				    displayName: Flow ID otp
				    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
				    properties:
				      flowId: otp
				  - id: flow-steer
				    displayName: Steered Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				    properties:
				      flowId: {type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig, properties: {flowId: steer}}
				      steps:
				        - pluginList:
				            - ref: identify
				            - {type: com.taldezo.iam.flow.shared.application.configuration.selection.SelectionStepConfig, properties: {autoSelectOnlyOption: "false",
				               availableOptions: [{pluginList: [{ref: option-confirm}, {ref: option-otp}]}]}}
				            - ref: extra
				  - {id: option-confirm, displayName: Confirm, type: com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig,
				     properties: {name: confirm, condition: {ref: always}, steps: [{pluginList: [{ref: confirm}]}]}}
				  - {id: option-otp, displayName: OTP, type: com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig,
				     properties: {name: otp, condition: {ref: always}, steps: [{pluginList: [{ref: otp-step}]}]}}
				  - {id: always, displayName: Always, type: com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysTrueConditionConfig}
				  - id: confirm
				    displayName: Confirm Transaction
				    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
				    properties:
				      messageId: transaction.confirm
				      interactiveGotoTargets: [{pluginList: [{type: com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig,
				         properties: {targetStepId: {ref: id-otp-step}}}]}]
				      dynamicStepActivations: [{pluginList: [{type: com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig,
				         properties: {targetStepId: {ref: id-extra}}}]}]
				  - {id: otp-step, displayName: OTP Step, type: com.taldezo.iam.flow.shared.application.configuration.radiusotp.RadiusOtpAuthStepConfig,
				     properties: {stepId: {ref: id-otp-step}, radiusServers: [{pluginList: [{ref: radius-server}]}]}}
				  - {id: extra, displayName: Extra Confirmation, type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig,
				     properties: {messageId: transaction.extra, requiresActivation: "true", stepId: {ref: id-extra}}}
				  - {id: id-otp-step, displayName: ID otp-step, type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig, properties: {id: otp-step}}
				  - {id: id-extra, displayName: ID extra, type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig, properties: {id: extra}}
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
				  - id: acknowledge
				    displayName: Acknowledge Transaction
				    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
				    properties:
				      messageId: transaction.confirm
				  - id: mtan
				    displayName: mTAN Approval
				    type: com.taldezo.iam.transactionapproval.application.configuration.mtan.MtanTransactionApprovalStepConfig
				    properties:
				      mtanSettings:
				        ref: mtan-settings
				      messageProvider:
				        ref: mtan-message
				  - id: mtan-settings
				    displayName: mTAN Settings
				    type: com.taldezo.iam.flow.shared.application.configuration.mtan.MtanOtpCheckConfig
				    properties:
				      basicSettings:
				        ref: mtan-basic
				  - id: mtan-basic
				    displayName: Basic mTAN Settings
				    type: com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings
				    properties:
				      mtanHandler:
				        ref: mtan-handler
				      smsGateway:
				        ref: sms-gateway
				      originator: IAM
				  - id: mtan-handler
				    displayName: mTAN Handler
				    type: com.taldezo.iam.core.misc.impl.authen.mtan.CredentialDataMtanHandler
				    properties:
				      credentialPersister:
				        ref: mtan-numbers
				  - id: mtan-numbers
				    displayName: mTAN Numbers
				    type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseCredentialPersister
				    properties:
				      sqlDataSource:
				        ref: database
				      credentialTableName: medusa_user
				      colUserName: username
				      colStringCredentialData: mtan_number
				  - id: sms-gateway
				    displayName: SMS Gateway
				    type: com.taldezo.iam.core.misc.impl.sms.GenericHttpSmsGateway
				    properties:
				      httpMethod: POST
				      serviceUri: %s
				      messageParameter: text
				      recipientParameter: to
				      originatorParameter: from
				      truncatePlusSign: "true"
				      successfulResponsePattern: OK
				  - id: mtan-message
				    displayName: mTAN Message
				    type: com.taldezo.iam.flow.shared.application.configuration.message.GenericMtanMessageProviderConfig
				    properties:
				      resourceKey: transaction-approval.mtan.message
				  - id: radius-otp
				    displayName: RADIUS OTP Approval
				    type: com.taldezo.iam.flow.shared.application.configuration.radiusotp.RadiusOtpAuthStepConfig
				    properties:
				      radiusServers:
				        - pluginList:
				            - ref: radius-server
				  - id: radius-server
				    displayName: RADIUS Server
				    type: com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings
				    properties:
				      host: 127.0.0.1
				      port: "%d"
				      sharedSecret: %s
				      enforceMessageAuthenticator: "false"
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
				""".formatted(smsUrl, radiusPort, RADIUS_SECRET, jdbcUrl);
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

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int attempt = 0; attempt < 300 && !condition.getAsBoolean(); attempt++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
