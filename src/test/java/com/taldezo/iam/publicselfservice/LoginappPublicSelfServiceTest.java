/*
 * Starts one Loginapp self-service server for the whole class and wires three public self-service
 * flows into it: reset, reset-device and unlock, all built from the plugin list in PLUGINS. Before
 * any test runs, start() stores three users and uses the protected API to prepare them: erin and
 * frank get secret-question answers, frank gets an e-mail address and is then locked, and gina
 * registers a device key whose token id goes into the shared deviceTokenId. Each test opens a
 * fresh Browser on the public self-service path, so each flow keeps its state in its own session
 * and its step calls must follow the configured step order. The tests change shared users (erin's
 * and gina's passwords, frank's lock), so each user serves exactly one flow test.
 */
package com.taldezo.iam.publicselfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.selfservice.LoginappSelfServiceServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Public self-service flows through the Loginapp's public self-service REST application
 * (/rest/public/self-service): password resets verified by secret questions or a device token
 * (e-mail and SMS verification need the hidden message templates), and a self-unlock of a user
 * identified by e-mail address. Answers and device tokens are set beforehand through the protected
 * self-service API.
 */
class LoginappPublicSelfServiceTest {

	/**
	 * JUnit creates this one class-wide directory before start() runs, and start() passes it to
	 * the server as its configuration root.
	 */
	@TempDir
	static Path configRoot;

	/**
	 * Created once in start() and closed once in stop(); every test talks to this same running
	 * instance.
	 */
	private static LoginappSelfServiceServer server;
	/**
	 * Built once when the class loads; start() registers its public half for gina, and only the
	 * passing device-token test signs with its private half.
	 */
	private static final ECKey DEVICE_KEY = generateKey();
	/**
	 * Read from the registration answer in start(); signedChallenge puts it into the challenge
	 * URL, so start() must have filled it before any device-token call.
	 */
	private static String deviceTokenId;

	@BeforeAll
	static void start() throws Exception {
		// The first text block hooks the REST, flow and UI plugins into the Loginapp section. The
		// second names the user-table columns for the secret-question flag and unlock attempts,
		// and adds an email context-data column; the by-email identify step looks frank up through
		// that column. The plugin text passed last is PLUGINS followed by the server's TOKENS
		// text.
		server = new LoginappSelfServiceServer(configRoot, """
				      rest:
				        ref: pss-rest
				      publicSelfServiceFlows:
				        ref: pss-flows
				      ui:
				        ref: pss-ui
				""", """
				      colSecretQuestionsEnabled: secret_questions_enabled
				      colUnlockAttempts: unlock_attempts
				      contextDataColumns:
				        - pluginList:
				            - ref: pss-email-column
				""",
				Set.of(), PLUGINS + LoginappSelfServiceServer.TOKENS);
		// The passwords follow the pattern Name-Secret-1, and the loop below rebuilds them from
		// the user names.
		server.storeUser("erin", "Erin-Secret-1");
		server.storeUser("frank", "Frank-Secret-1");
		server.storeUser("gina", "Gina-Secret-1");
		// Sets the column named by colSecretQuestionsEnabled on every stored row in one statement,
		// including gina, who never answers questions.
		server.update("UPDATE medusa_user SET secret_questions_enabled = 1");
		server.activate("UnlockSelfService", "DeviceToken");
		// Only erin and frank get answers: erin for the reset flow and frank for the unlock flow,
		// both of which verify by secret questions.
		for (String user : new String[] {"erin", "frank"}) {
			// Rebuilds the password from the user name, for example "erin" gives "E" + "rin" +
			// "-Secret-1" = "Erin-Secret-1", which matches the storeUser call above.
			Browser own = server.browser("/rest/protected").withBasicAuth(user, user.substring(0, 1).toUpperCase() + user.substring(1) + "-Secret-1");
			// Both keys listed in pss-questions get an answer, and 204 means the answer was
			// stored. The flow tests later send the same two pairs through pss-basic-questions,
			// which lists the same keys.
			assertEquals(204, own.post("/my/secret-questions/pss.question.pet/answer", "{\"answer\":\"Rex\"}").statusCode());
			assertEquals(204, own.post("/my/secret-questions/pss.question.city/answer", "{\"answer\":\"Bern\"}").statusCode());
		}
		// frank is the only user given an address, and the unlock test identifies him by exactly
		// this value.
		server.update("UPDATE medusa_user SET email = 'frank@example.com' WHERE username = 'frank'");
		// Only the public JWK of DEVICE_KEY is sent, as the publicJwk attribute of a typed data
		// object. The private key stays in the test and later signs challenges.
		HttpResponse<String> registered = server.browser("/rest/protected").withBasicAuth("gina", "Gina-Secret-1").post("/my/tokens/device-tokens",
				"{\"data\":{\"type\":\"my.token.device-token.add\",\"attributes\":{\"publicJwk\":" + DEVICE_KEY.toPublicJWK().toJSONString() + "}}}");
		assertEquals(200, registered.statusCode(), registered.body());
		// Takes the first "id" string value in the answer, for example {"data":{"id":"abc",...}}
		// gives abc. If the body held an earlier "id", that one would be taken instead.
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(registered.body());
		assertTrue(id.find(), registered.body());
		deviceTokenId = id.group(1);
		// Runs only after frank has stored his answers through basic auth above. The lock reason
		// set here is the one the unlock test expects to be reported with
		// lockReasonAllowsSelfUnlock true.
		server.update("UPDATE medusa_user SET locked = 1, lock_reason = 'LockReason.TooManyAuthAtts.PASSWORD' WHERE username = 'frank'");
	}

	@AfterAll
	static void stop() throws Exception {
		// Closes the one shared server after the last test in the class.
		server.close();
	}

	/** Password reset through a flow with a UI (the selection answers with the UI of the first step): identified, verified by secret questions (a wrong answer is refused), new password set. */
	@Test
	void resetsAForgottenPassword() throws Exception {
		// A new Browser means a new session, so the flow selected below belongs to this browser
		// alone.
		Browser browser = server.browser("/rest/public/self-service");
		// A flow id that no PublicSelfServiceFlowConfig carries is answered with 404.
		assertEquals(404, browser.post("/flows/no-such-flow/select", "").statusCode());
		HttpResponse<String> selected = browser.post("/flows/reset/select", "");
		assertEquals(200, selected.statusCode(), selected.body());
		// Among the flows, only reset has a UI entry (pss-reset-ui points at pss-reset-id), so its
		// selection answer carries the flow type.
		assertTrue(selected.body().contains("\"flowType\":\"self-service\""), selected.body());
		HttpResponse<String> identified = browser.post("/user/identify", "{\"username\":\"erin\"}");
		assertEquals(200, identified.statusCode(), identified.body());
		// pss-verify follows pss-identify in the steps of pss-reset, so the identify answer names
		// SECRET_QUESTIONS as what comes next.
		assertTrue(identified.body().contains("SECRET_QUESTIONS"), identified.body());
		HttpResponse<String> questions = browser.post("/verification/secret-questions/retrieve", "");
		assertEquals(200, questions.statusCode(), questions.body());
		// The city answer is right but the pet answer is wrong (Max instead of Rex), and that
		// alone gives 400. The same session then answers again and succeeds, so here a wrong
		// answer leaves the flow usable.
		HttpResponse<String> wrong = browser.post("/verification/secret-questions/answer",
				"{\"answers\":{\"pss.question.pet\":\"Max\",\"pss.question.city\":\"Bern\"}}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		HttpResponse<String> verified = browser.post("/verification/secret-questions/answer",
				"{\"answers\":{\"pss.question.pet\":\"Rex\",\"pss.question.city\":\"Bern\"}}");
		assertEquals(200, verified.statusCode(), verified.body());
		// After verification, the answer names the PASSWORD step, which is pss-set-password, the
		// last step of the flow.
		assertTrue(verified.body().contains("PASSWORD"), verified.body());
		HttpResponse<String> set = browser.post("/password/set", "{\"newPassword\":\"Erin-Secret-2\"}");
		assertEquals(200, set.statusCode(), set.body());

		// A separate browser on the authentication application checks that the stored password
		// really changed.
		HttpResponse<String> login = server.browser("/rest/public/authentication").post("/password/check",
				"{\"username\":\"erin\",\"password\":\"Erin-Secret-2\"}");
		assertEquals(200, login.statusCode(), login.body());
	}

	/** Self-unlock of a locked user identified by e-mail address and verified by secret questions; afterwards the user logs in again. */
	@Test
	void unlocksALockedUser() throws Exception {
		Browser locked = server.browser("/rest/public/authentication");
		// frank's correct password is refused with 403 because start() locked him. The body must
		// report that his lock reason permits self-unlock.
		HttpResponse<String> refused = locked.post("/password/check", "{\"username\":\"frank\",\"password\":\"Frank-Secret-1\"}");
		assertEquals(403, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("\"lockReasonAllowsSelfUnlock\":true"), refused.body());

		Browser browser = server.browser("/rest/public/self-service");
		assertEquals(200, browser.post("/flows/unlock/select", "").statusCode());
		// The user is identified by data.email rather than by username. The key "email" is the
		// contextDataName shared by pss-email-item and the email column.
		HttpResponse<String> identified = browser.post("/user/identify", "{\"data\":{\"email\":\"frank@example.com\"}}");
		assertEquals(200, identified.statusCode(), identified.body());
		// Unlike the reset test, the answers are posted without a retrieve call first. The unlock
		// step comes after verification in pss-unlock, and the test makes no separate call for it.
		HttpResponse<String> verified = browser.post("/verification/secret-questions/answer",
				"{\"answers\":{\"pss.question.pet\":\"Rex\",\"pss.question.city\":\"Bern\"}}");
		assertEquals(200, verified.statusCode(), verified.body());
		// The unchanged password now logs in, which shows the unlock step ran as part of the flow.
		HttpResponse<String> login = server.browser("/rest/public/authentication").post("/password/check",
				"{\"username\":\"frank\",\"password\":\"Frank-Secret-1\"}");
		assertEquals(200, login.statusCode(), login.body());
	}

	/** Password reset verified by a device token: a JWT signed by another key ends the flow; one signed by the device's key passes. */
	@Test
	void resetsAPasswordWithADeviceToken() throws Exception {
		Browser forger = server.browser("/rest/public/self-service");
		assertEquals(200, forger.post("/flows/reset-device/select", "").statusCode());
		assertEquals(200, forger.post("/user/identify", "{\"username\":\"gina\"}").statusCode());
		// The challenge is signed with a newly generated key that was never registered. This gives
		// 403 and, per the method comment, ends this session's flow.
		HttpResponse<String> forged = forger.post("/device-token/check", "{\"jwt\":\"" + signedChallenge(forger, generateKey()) + "\"}");
		assertEquals(403, forged.statusCode(), forged.body());

		// A second browser is needed because the forged attempt ended the first session's flow.
		Browser browser = server.browser("/rest/public/self-service");
		assertEquals(200, browser.post("/flows/reset-device/select", "").statusCode());
		assertEquals(200, browser.post("/user/identify", "{\"username\":\"gina\"}").statusCode());
		// The same path as the forged attempt, but signed with DEVICE_KEY, whose public half
		// start() registered for gina.
		HttpResponse<String> verified = browser.post("/device-token/check", "{\"jwt\":\"" + signedChallenge(browser, DEVICE_KEY) + "\"}");
		assertEquals(200, verified.statusCode(), verified.body());
		assertEquals(200, browser.post("/password/set", "{\"newPassword\":\"Gina-Secret-2\"}").statusCode());
		assertEquals(200, server.browser("/rest/public/authentication").post("/password/check",
				"{\"username\":\"gina\",\"password\":\"Gina-Secret-2\"}").statusCode());
	}

	/**
	 * Gets a challenge for the registered token in the given browser's session, so the challenge
	 * belongs to that session's flow. It copies the challenge string into the single claim
	 * "challenge", signs with ES256 using the given P-256 key and returns the compact
	 * serialization.
	 */
	private static String signedChallenge(Browser browser, ECKey key) throws Exception {
		HttpResponse<String> challenge = browser.post("/device-token/" + deviceTokenId + "/challenge/retrieve", "");
		assertEquals(200, challenge.statusCode(), challenge.body());
		// Takes the first "challenge" string value of the answer; if it is absent, the assertion
		// below fails and shows the body.
		Matcher value = Pattern.compile("\"challenge\":\"([^\"]+)\"").matcher(challenge.body());
		assertTrue(value.find(), challenge.body());
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.ES256), new JWTClaimsSet.Builder().claim("challenge", value.group(1)).build());
		jwt.sign(new ECDSASigner(key));
		return jwt.serialize();
	}

	/**
	 * Makes P-256 keys, the curve that ES256 in signedChallenge needs. The checked JOSEException
	 * is rethrown unchecked so the static field initializer can call this method.
	 */
	private static ECKey generateKey() {
		try {
			return new ECKeyGenerator(Curve.P_256).generate();
		} catch (JOSEException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A started flow is aborted: the next step is no longer expected. */
	@Test
	void abortsAFlow() throws Exception {
		Browser browser = server.browser("/rest/public/self-service");
		assertEquals(200, browser.post("/flows/reset/select", "").statusCode());
		// DELETE on /flow ends the flow selected just before and answers 204.
		assertEquals(204, browser.send(browser.request("/flow").DELETE()).statusCode());
		HttpResponse<String> afterAbort = browser.post("/user/identify", "{\"username\":\"erin\"}");
		// With no flow running, the identify call no longer fits a step: it gets 403 with
		// UNEXPECTED_CALL.
		assertEquals(403, afterAbort.statusCode(), afterAbort.body());
		assertTrue(afterAbort.body().contains("UNEXPECTED_CALL"), afterAbort.body());
	}

	/**
	 * Plugin definitions linked by id through ref entries. pss-email-name is shared by the email
	 * column and the identify item, which ties the stored column to the key that identify accepts.
	 * pss-questions, used by the token settings and so by the protected API, and
	 * pss-basic-questions, used by the verify step, must list the same keys. The two reset flows
	 * share their identify step, set-password step and restrictions, and differ only in the verify
	 * step.
	 */
	private static final String PLUGINS = """
			  - id: pss-ui
			    displayName: Loginapp UI
			    type: com.taldezo.iam.login.rest.application.configuration.ui.LoginappUiConfig
			    properties:
			      publicSelfServiceUi:
			        ref: pss-uis
			  - id: pss-uis
			    displayName: Public Self-Service UIs
			    type: com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfigs
			    properties:
			      flowUis:
			        - pluginList:
			            - ref: pss-reset-ui
			  - id: pss-reset-ui
			    displayName: Password Reset UI
			    type: com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfig
			    properties:
			      flowId:
			        ref: pss-reset-id
			  - id: pss-email-column
			    displayName: Email
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
			    properties:
			      contextDataName:
			        ref: pss-email-name
			  - id: pss-email-name
			    displayName: Email Name
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
			    properties:
			      contextDataName: email
			  - id: pss-identify-by-email
			    displayName: Identify by Email
			    type: com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserByDataIdentifyingStepConfig
			    properties:
			      contextDataItems:
			        - pluginList:
			            - ref: pss-email-item
			  - id: pss-email-item
			    displayName: Email Item
			    type: com.taldezo.iam.flow.shared.application.configuration.item.StringContextDataItemDefinitionConfig
			    properties:
			      contextDataName:
			        ref: pss-email-name
			  - id: pss-rest
			    displayName: REST Settings
			    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
			    properties:
			      userTokenSettings:
			        ref: pss-token-settings
			      requestAuthentication:
			        ref: pss-basic-auth
			  - id: pss-basic-auth
			    displayName: Basic Auth
			    type: com.taldezo.iam.common.application.configuration.credential.BasicAuthRequestAuthenticationConfig
			    properties:
			      passwordRepository:
			        ref: loginapp-passwords
			      userStore:
			        ref: loginapp-user-store
			  - id: pss-token-settings
			    displayName: Token Settings
			    type: com.taldezo.iam.login.rest.application.configuration.UserTokenConfig
			    properties:
			      secretQuestionsSettings:
			        ref: pss-questions
			      deviceRegistrationSettings:
			        ref: pss-devices
			  - id: pss-devices
			    displayName: Device Tokens
			    type: com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings
			    properties:
			      tokenDataProvider:
			        ref: token-data
			  - id: pss-verify-device
			    displayName: Device Token Verification
			    type: com.taldezo.iam.publicselfservice.application.configuration.steps.DeviceTokenIdentityVerificationStepConfig
			    properties:
			      deviceTokenSettings:
			        ref: pss-devices
			  - id: pss-reset-device
			    displayName: Password Reset by Device Token
			    type: com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig
			    properties:
			      flowId:
			        ref: pss-reset-device-id
			      restrictions:
			        ref: pss-reset-restrictions
			      steps:
			        - pluginList:
			            - ref: pss-identify
			            - ref: pss-verify-device
			            - ref: pss-set-password
			  - id: pss-reset-device-id
			    displayName: Flow ID reset-device
			    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
			    properties:
			      flowId: reset-device
			  - id: pss-questions
			    displayName: Secret Questions
			    type: com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings
			    properties:
			      questionResourceKeys: [{valueList: [pss.question.pet, pss.question.city]}]
			      tokenDataProvider:
			        ref: token-data
			  - id: pss-basic-questions
			    displayName: Basic Secret Questions
			    type: com.taldezo.iam.common.application.configuration.secretquestion.BasicSecretQuestionSettings
			    properties:
			      questionResourceKeys: [{valueList: [pss.question.pet, pss.question.city]}]
			      tokenDataProvider:
			        ref: token-data
			  - id: pss-flows
			    displayName: Public Self-Service Flows
			    type: com.taldezo.iam.publicselfservice.application.configuration.PublicSelfServiceFlowsConfig
			    properties:
			      flows:
			        - pluginList:
			            - ref: pss-reset
			            - ref: pss-reset-device
			            - ref: pss-unlock
			  - id: pss-reset
			    displayName: Password Reset
			    type: com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig
			    properties:
			      flowId:
			        ref: pss-reset-id
			      restrictions:
			        ref: pss-reset-restrictions
			      steps:
			        - pluginList:
			            - ref: pss-identify
			            - ref: pss-verify
			            - ref: pss-set-password
			  - id: pss-reset-id
			    displayName: Flow ID reset
			    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
			    properties:
			      flowId: reset
			  - id: pss-reset-restrictions
			    displayName: Reset Restrictions
			    type: com.taldezo.iam.publicselfservice.application.configuration.restrictions.DefaultPasswordResetRestrictionsConfig
			  - id: pss-unlock
			    displayName: Self-Unlock
			    type: com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig
			    properties:
			      flowId:
			        ref: pss-unlock-id
			      restrictions:
			        ref: pss-unlock-restrictions
			      steps:
			        - pluginList:
			            - ref: pss-identify-by-email
			            - ref: pss-verify
			            - ref: pss-unlock-step
			  - id: pss-unlock-id
			    displayName: Flow ID unlock
			    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
			    properties:
			      flowId: unlock
			  - id: pss-unlock-restrictions
			    displayName: Unlock Restrictions
			    type: com.taldezo.iam.publicselfservice.application.configuration.restrictions.DefaultSelfUnlockRestrictionsConfig
			  - id: pss-identify
			    displayName: Identify
			    type: com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserIdentifyingStepConfig
			  - id: pss-verify
			    displayName: Secret Questions Verification
			    type: com.taldezo.iam.publicselfservice.application.configuration.steps.SecretQuestionsIdentityVerificationStepConfig
			    properties:
			      secretQuestionsSettings:
			        ref: pss-basic-questions
			  - id: pss-set-password
			    displayName: Set New Password
			    type: com.taldezo.iam.publicselfservice.application.configuration.steps.PasswordResetStepConfig
			    properties:
			      passwordRepository:
			        ref: loginapp-passwords
			  - id: pss-unlock-step
			    displayName: Unlock
			    type: com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUnlockUserStepConfig
			""";
}
