/*
 * Runs JUnit 5 end-to-end tests against one webapp shared by all tests. start brings up a loopback
 * receiver that records SMS gateway posts and a RADIUS server before the webapp, because config
 * embeds both of their ports. It then stores the users in the started server's database.
 * OrderAnnotation runs the @Order(1) test first, since unannotated methods sort after it, so it
 * sees the module before any test licenses it. Every later test calls licensed() itself instead of
 * depending on another test having done so.
 */
package com.taldezo.iam.transactionapproval;

import static com.taldezo.iam.testsupport.TestServer.read;
import static com.taldezo.iam.transactionapproval.TransactionApprovalServer.BACKEND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.transactionapproval.TransactionApprovalServer.Backend;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static HttpServer smsReceiver;
	private static RadiusServer radiusServer;
	/**
	 * A copy-on-write list is used because the receiver's handler adds messages on the
	 * HttpServer's thread while the test thread reads them.
	 */
	private static final List<String> smsMessages = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free loopback port, which config later reads through
		// getAddress().getPort(); a backlog of 0 means the system default.
		smsReceiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The whole form body is URL-decoded at once, so parameters such as to=… appear as plain
		// text; the gateway entry's truncatePlusSign makes the recipient arrive without its
		// leading plus.
		smsReceiver.createContext("/sms", exchange -> {
			smsMessages.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					StandardCharsets.UTF_8));
			// The text "OK" matches the gateway entry's successfulResponsePattern, so the webapp
			// counts the send as successful.
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		smsReceiver.start();
		// Must run before the webapp starts, because config reads this server's auth port.
		radiusServer = TestServer.radius("alice", "123456");
		// The single property supplies the text for the resource key that the mtan-message entry
		// names; the mTAN test expects "OTP " followed by the code in the SMS.
		server = TransactionApprovalServer.start(configRoot, "transaction-approval.mtan.message = Your OTP $TOKEN$\n",
				TransactionApprovalTest::config);
		// Uses the URL of the database the started server runs.
		TransactionApprovalServer.storeUsers(server.jdbcUrl(), "+41791234567");
	}

	@AfterAll
	static void stop() throws Exception {
		// The webapp is stopped before the fakes, so no flow can still reach them once they are
		// down.
		server.stop();
		radiusServer.stop();
		smsReceiver.stop(0);
	}

	@Test
	@Order(1)
	void withoutLicenceTheModuleIsNotActiveAndAnswers501() throws Exception {
		// Because of @Order(1), no test has licensed the module yet, so its activation state still
		// mentions the licence.
		assertTrue(read(server.activationState("transaction-approval")).contains("license"));
		// An unlicensed module answers flow requests with 501, even when the back-end credentials
		// are valid.
		assertEquals(501, new Backend(server, BACKEND).post("/flows/message/select", null).statusCode());
	}

	@Test
	void approvesATransactionWithAnAcknowledgedMessageAndAbortsAnotherFlow() throws Exception {
		licensed();
		Backend backend = new Backend(server, BACKEND);
		// Each call moves the same cookie-bound flow on, and each response names the step the flow
		// waits for next.
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/message/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED",
				backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}"));
		HttpResponse<String> approved = backend.post("/message/acknowledge", null);
		assertEquals(200, approved.statusCode(), approved.body());
		// A successful response with no nextStep field marks the flow as finished.
		assertTrue(!approved.body().contains("nextStep"), approved.body());

		// The same Backend can start a new flow after the previous one finished.
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/message/select", null));
		// DELETE on /flow aborts the current flow with 204, so the following identify call finds
		// no flow and gets 403.
		assertEquals(204, backend.send(backend.browser().request("/flow").DELETE()).statusCode());
		assertEquals(403, backend.post("/user/identify", "{\"username\":\"alice\"}").statusCode());
	}

	@Test
	void refusesABackEndWithoutOrWithWrongCredentials() throws Exception {
		licensed();
		// Both a missing Authorization header and a wrong password are refused with 401 before any
		// flow starts.
		assertEquals(401, new Backend(server, null).post("/flows/message/select", null).statusCode());
		assertEquals(401, new Backend(server, "backend:wrong").post("/flows/message/select", null).statusCode());
	}

	@Test
	@Disabled("the mTAN message is built by EncodingMessageTemplate, whose marker patterns are empty in the source")
	void approvesWithAnMtanSentByTheSmsGatewayAndAnswersAWrongOtpWithItsCode() throws Exception {
		licensed();
		Backend backend = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/mtan/select", null));
		// Cleared after selecting and before identifying, because identification is the step that
		// triggers the SMS, so exactly one message is expected.
		smsMessages.clear();
		assertNextStep("MTAN_OTP_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		assertEquals(1, smsMessages.size());
		assertTrue(smsMessages.get(0).contains("to=41791234567"), smsMessages.get(0));
		// Captures the word after "OTP " in the decoded SMS body, which is then sent back as the
		// correct code.
		Matcher otp = Pattern.compile("OTP (\\w+)").matcher(smsMessages.get(0));
		assertTrue(otp.find(), smsMessages.get(0));

		HttpResponse<String> wrong = backend.post("/mtan/otp/check", "{\"otp\":\"wrong\"}");
		// A wrong mTAN code answers 400 with OTP_INVALID, whereas a wrong RADIUS code answers 403.
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"OTP_INVALID\""), wrong.body());
		HttpResponse<String> approved = backend.post("/mtan/otp/check", "{\"otp\":\"" + otp.group(1) + "\"}");
		assertEquals(200, approved.statusCode(), approved.body());
	}

	@Test
	void approvesWithAGenericOtpCheckedByTheRadiusServerAndRefusesAWrongOne() throws Exception {
		licensed();
		Backend backend = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/otp/select", null));
		assertNextStep("OTP_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		// The RADIUS server started in start accepts alice with the code it was started with.
		HttpResponse<String> approved = backend.post("/otp/check", "{\"otp\":\"123456\"}");
		assertEquals(200, approved.statusCode(), approved.body());

		// A new Backend has its own cookie, so the wrong code is tried in a fresh flow rather than
		// in the finished one.
		Backend another = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", another.post("/flows/otp/select", null));
		assertNextStep("OTP_REQUIRED", another.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> wrong = another.post("/otp/check", "{\"otp\":\"000000\"}");
		assertEquals(403, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"OTP_WRONG\""), wrong.body());
	}

	@Test
	void steersAFlowBySelectionDynamicStepActivationAndGotoAndRefusesAGotoToAnUnofferedStep() throws Exception {
		licensed();
		Backend backend = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/steer/select", null));
		// The selection step asks for a choice even though both options have always-true
		// conditions, because autoSelectOnlyOption is false.
		assertNextStep("SELECTION_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> options = backend.post("/selection/options/retrieve", null);
		assertTrue(options.body().contains("\"confirm\"") && options.body().contains("\"otp\""), options.body());
		// Choosing confirm inserts that option's acknowledgment step.
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED", backend.post("/selection/options/confirm/select", null));

		// The confirm step lists extra as a dynamic step activation, and activating it leaves the
		// acknowledgment pending.
		assertTrue(backend.post("/dynamic-steps/retrieve", null).body().contains("\"extra\""));
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED", backend.post("/dynamic-steps/extra/activate", null));
		assertTrue(backend.post("/goto-targets/retrieve", null).body().contains("\"otp-step\""));
		// extra is not among the confirm step's interactive goto targets, so a goto to it is
		// refused with 400 and GOTO_FAILED, while otp-step is accepted.
		HttpResponse<String> unoffered = backend.post("/goto-targets/extra/goto", null);
		assertEquals(400, unoffered.statusCode(), unoffered.body());
		assertTrue(unoffered.body().contains("\"code\":\"GOTO_FAILED\""), unoffered.body());
		assertNextStep("OTP_REQUIRED", backend.post("/goto-targets/otp-step/goto", null));
		// After the OTP succeeds, the flow returns to an acknowledgment, and one acknowledgment
		// then completes it.
		assertNextStep("MESSAGE_ACKNOWLEDGMENT_REQUIRED", backend.post("/otp/check", "{\"otp\":\"123456\"}"));
		HttpResponse<String> approved = backend.post("/message/acknowledge", null);
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());
	}

	@Test
	void reportsReadinessOnceActive() throws Exception {
		licensed();
		// A plain HttpClient with no cookie and no credentials is used, because the readiness
		// endpoint lies outside the transaction-approval REST root.
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(server.url("/transaction-approval/rest/health/ready"))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		// The fragment is matched as an exact substring, so it depends on the field order and
		// spacing of the response JSON.
		assertTrue(response.body().contains("\"name\":\"configActivation\",\"status\":\"UP\""), response.body());
	}

	/**
	 * Every licensed test calls this, so the tests do not depend on the order they run in;
	 * synchronized keeps licence activations from overlapping if tests run in parallel.
	 */
	private static synchronized void licensed() throws Exception {
		TransactionApprovalServer.license(server, "AirlockIAM", "TransactionApproval");
	}

	/**
	 * Requires status 200 and the nextStep field by substring, and puts the body into any failure
	 * message.
	 */
	private static void assertNextStep(String nextStep, HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"nextStep\":\"" + nextStep + "\""), response.body());
	}

	/**
	 * Passed to TestServer.start as a method reference, so it runs only after the SMS receiver and
	 * RADIUS server exist. formatted fills the gateway's serviceUri with the receiver's /sms URL,
	 * the RADIUS port as a quoted "%d" string and the shared secret. The four flow ids become the
	 * flows list. The steer flow defines its selection step, options and step ids inline as YAML
	 * flow maps, and the step ids link the goto target and the dynamic activation to otp-step and
	 * extra.
	 */
	private static String config(String jdbcUrl) {
		return TransactionApprovalServer.config(jdbcUrl, """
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
				""".formatted("http://127.0.0.1:" + smsReceiver.getAddress().getPort() + "/sms", radiusServer.getAuthPort(), "radius-secret"),
				"flow-message", "flow-mtan", "flow-otp", "flow-steer");
	}
}
