/*
 * Exercises the user self-services of the Loginapp's protected REST application against one server
 * that is started once for the whole class. start builds the server from a REST reference,
 * user-store columns and the plugin definitions in PLUGINS, stores two users, and gives one of
 * them an email address and enabled secret questions. Each test logs in through loggedIn, which
 * puts basic-auth credentials on every request, so nothing depends on a session between calls. All
 * tests share that server and its database, so a test that changes state works on a user of its
 * own.
 */
package com.taldezo.iam.selfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.testsupport.TestServer.Browser;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;

import java.net.http.HttpRequest;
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
 * The protected self-services of a logged-in user through the Loginapp's protected REST
 * application (/rest/protected), each request authenticated by basic auth: profile data, password
 * change, secret questions and device tokens, with the REST settings of the Loginapp.
 */
class LoginappSelfServiceTest {

	@TempDir
	static Path configRoot;

	/**
	 * Shared by all tests of the class; it is created in start and closed in stop.
	 */
	private static LoginappSelfServiceServer server;

	@BeforeAll
	static void start() throws Exception {
		// Both YAML fragments are spliced into the generated configuration, so their leading
		// spaces must match the indentation where they land. The first fragment points the REST
		// settings at ss-rest; the second maps secret_questions_enabled and adds ss-email-column
		// from PLUGINS as a context data column.
		server = new LoginappSelfServiceServer(configRoot, "      rest:\n        ref: ss-rest\n", """
				      colSecretQuestionsEnabled: secret_questions_enabled
				      contextDataColumns:
				        - pluginList:
				            - ref: ss-email-column
				""", Set.of(), PLUGINS + LoginappSelfServiceServer.TOKENS);
		server.storeUser("alice", "Alice-Secret-1");
		// The second user exists only for the password-change test, so changing its password can't
		// break the first user's logins in the other tests, whatever order they run in.
		server.storeUser("dave", "Dave-Secret-1");
		// This email is what showsTheUsersOwnData looks for: ss-email-column reads the column as
		// the context data item named email, and ss-information lists that name for /my/self.
		// secret_questions_enabled is read through the colSecretQuestionsEnabled mapping set in
		// the constructor.
		server.update("UPDATE medusa_user SET email = 'alice@example.com', secret_questions_enabled = 1 WHERE username = 'alice'");
		server.activate("DeviceToken");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** Profile data of the logged-in user; without a login the protected API refuses. */
	@Test
	void showsTheUsersOwnData() throws Exception {
		// A browser without credentials, so the protected application answers 401 instead of
		// returning user data.
		HttpResponse<String> anonymous = server.browser("/rest/protected").get("/my/self");
		assertEquals(401, anonymous.statusCode(), anonymous.body());
		HttpResponse<String> self = loggedIn("alice", "Alice-Secret-1").get("/my/self");
		assertEquals(200, self.statusCode(), self.body());
		assertTrue(self.body().contains("alice@example.com"), self.body());
	}

	/** Voluntary password change: a wrong old password is refused, then the new one logs in. */
	@Test
	void changesThePassword() throws Exception {
		Browser browser = loggedIn("dave", "Dave-Secret-1");
		// The request itself carries valid basic-auth credentials, so the refusal shows as 400
		// from the password check rather than as 401.
		HttpResponse<String> wrongOld = browser.post("/my/password/change",
				"{\"oldPassword\":\"Wrong-Secret-1\",\"newPassword\":\"Dave-Secret-2\"}");
		assertEquals(400, wrongOld.statusCode(), wrongOld.body());
		HttpResponse<String> changed = browser.post("/my/password/change",
				"{\"oldPassword\":\"Dave-Secret-1\",\"newPassword\":\"Dave-Secret-2\"}");
		assertEquals(204, changed.statusCode(), changed.body());
		// Each call builds a fresh basic-auth browser, so these two checks prove that the stored
		// password changed: the old one now gets 401 and the new one 200.
		assertEquals(401, loggedIn("dave", "Dave-Secret-1").get("/my/self").statusCode());
		assertEquals(200, loggedIn("dave", "Dave-Secret-2").get("/my/self").statusCode());
	}

	/** Secret questions listed and answered; a too short answer is refused. */
	@Test
	void answersASecretQuestion() throws Exception {
		Browser browser = loggedIn("alice", "Alice-Secret-1");
		// The listed questions come from questionResourceKeys in ss-questions; the test looks for
		// the key itself in the body.
		HttpResponse<String> questions = browser.get("/secret-questions");
		assertEquals(200, questions.statusCode(), questions.body());
		assertTrue(questions.body().contains("ss.question.pet"), questions.body());
		// The question key is part of the path. A one-character answer gets 400 while the
		// three-character answer below gets 204, so the accepted minimum length is two or three
		// characters.
		HttpResponse<String> tooShort = browser.post("/my/secret-questions/ss.question.pet/answer", "{\"answer\":\"R\"}");
		assertEquals(400, tooShort.statusCode(), tooShort.body());
		HttpResponse<String> answered = browser.post("/my/secret-questions/ss.question.pet/answer", "{\"answer\":\"Rex\"}");
		assertEquals(204, answered.statusCode(), answered.body());
	}

	/** A device token registered with its public key, listed and deleted; a key that is no EC key is refused. */
	@Test
	void registersListsAndDeletesADeviceToken() throws Exception {
		Browser browser = loggedIn("alice", "Alice-Secret-1");
		// A JWK whose kty is RSA is refused with 400, even though the surrounding data.type and
		// data.attributes have the same shape as the accepted request below.
		HttpResponse<String> notEc = browser.post("/my/tokens/device-tokens",
				"{\"data\":{\"type\":\"my.token.device-token.add\",\"attributes\":{\"publicJwk\":{\"kty\":\"RSA\"}}}}");
		assertEquals(400, notEc.statusCode(), notEc.body());
		// A fresh P-256 key on every run; only its public part is sent, as the JSON string from
		// toPublicJWK.
		ECKey key = new ECKeyGenerator(Curve.P_256).generate();
		HttpResponse<String> registered = browser.post("/my/tokens/device-tokens",
				"{\"data\":{\"type\":\"my.token.device-token.add\",\"attributes\":{\"publicJwk\":" + key.toPublicJWK().toJSONString()
						+ ",\"label\":\"Alice's phone\"}}}");
		assertEquals(200, registered.statusCode(), registered.body());
		// Takes the first "id":"…" pair in the registration response as the token id; group 1
		// holds the text between the quotes and is reused for listing and deleting.
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(registered.body());
		assertTrue(id.find(), registered.body());
		HttpResponse<String> listed = browser.get("/my/tokens/device-tokens");
		// The label with its apostrophe is sent inside a JSON string, and the listing must return
		// it together with the id from registration.
		assertTrue(listed.body().contains("Alice's phone") && listed.body().contains(id.group(1)), listed.body());
		// The delete path is the token's id followed by a trailing slash.
		HttpResponse<String> deleted = browser.send(browser.request("/my/tokens/device-tokens/" + id.group(1) + "/").DELETE());
		assertEquals(204, deleted.statusCode(), deleted.body());
		// Listing again after the 204 shows that the token is really gone, not only that the
		// delete call answered.
		assertFalse(browser.get("/my/tokens/device-tokens").body().contains(id.group(1)));
	}

	/** A browser at the protected REST application that authenticates each request with basic auth. */
	private static Browser loggedIn(String username, String password) throws Exception {
		return server.browser("/rest/protected").withBasicAuth(username, password);
	}

	/**
	 * Plugin definitions that are prepended to LoginappSelfServiceServer.TOKENS. Each entry starts
	 * at list indentation and the text block ends with a newline, so the concatenation stays valid
	 * YAML. Ids such as loginapp-user-store, loginapp-passwords, loginapp-password-hash and
	 * token-data are not defined in this string; they resolve only if the rest of the assembled
	 * configuration defines them.
	 */
	private static final String PLUGINS = """
			  - id: ss-email-column
			    displayName: Email
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
			    properties:
			      contextDataName:
			        ref: ss-email-name
			  - id: ss-email-name
			    displayName: Email Name
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
			    properties:
			      contextDataName: email
			  - id: ss-rest
			    displayName: REST Settings
			    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
			    properties:
			      userSelfServiceSettings:
			        ref: ss-self-service
			      userTokenSettings:
			        ref: ss-token-settings
			      requestAuthentication:
			        ref: ss-basic-auth
			  - id: ss-basic-auth
			    displayName: Basic Auth
			    type: com.taldezo.iam.common.application.configuration.credential.BasicAuthRequestAuthenticationConfig
			    properties:
			      passwordRepository:
			        ref: loginapp-passwords
			      userStore:
			        ref: loginapp-user-store
			  - id: ss-self-service
			    displayName: User Self-Service
			    type: com.taldezo.iam.login.rest.application.configuration.UserSelfServiceConfig
			    properties:
			      passwordSettings:
			        ref: ss-password-settings
			      userInformationSelfService:
			        ref: ss-information
			  - id: ss-information
			    displayName: User Information
			    type: com.taldezo.iam.login.rest.application.configuration.UserSelfInformationConfig
			    properties:
			      contextDataItemNames:
			        - pluginList:
			            - ref: ss-email-name
			  - id: ss-password-settings
			    displayName: Password Settings
			    type: com.taldezo.iam.core.misc.authen.PasswordSettings
			    properties:
			      passwordService:
			        ref: ss-password-service
			  - id: ss-password-service
			    displayName: Password Service
			    type: com.taldezo.iam.core.misc.impl.authen.PersisterPasswordService
			    properties:
			      userStore:
			        ref: loginapp-user-store
			      hashFunction:
			        ref: loginapp-password-hash
			  - id: ss-token-settings
			    displayName: Token Settings
			    type: com.taldezo.iam.login.rest.application.configuration.UserTokenConfig
			    properties:
			      secretQuestionsSettings:
			        ref: ss-questions
			      deviceRegistrationSettings:
			        ref: ss-devices
			  - id: ss-questions
			    displayName: Secret Questions
			    type: com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings
			    properties:
			      questionResourceKeys: [{valueList: [ss.question.pet, ss.question.city]}]
			      tokenDataProvider:
			        ref: token-data
			  - id: ss-devices
			    displayName: Device Tokens
			    type: com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings
			    properties:
			      tokenDataProvider:
			        ref: token-data
			""";
}
