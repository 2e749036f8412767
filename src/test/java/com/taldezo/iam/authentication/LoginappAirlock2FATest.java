/*
 * Runs a whole second-factor lifecycle against the login server's public authentication REST API.
 * A stub server, started as a separate JVM, acts as the cloud service, and its /stub/ endpoints
 * act as the user's mobile app; Browser instances act as web and app clients. start() launches the
 * stub, boots the server with the YAML from config(), stores two users, licenses the server and
 * then waits until the stub accepts connections, and stop() shuts both down. The single test goes
 * through activation, each login factor, the offline checks and recovery in a fixed order, because
 * the later phases reuse the device map that activation returned. The helpers wrap repeated REST
 * exchanges, and app() turns stub replies into Jackson maps and lists.
 */
package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.Devices;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;
import com.fasterxml.jackson.databind.ObjectMapper;


import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Airlock 2FA activation, login and recovery through the Loginapp's Airlock 2FA REST resources, against the 2FA
 * cloud stand-in of stubs/airlock2fa-server, whose /stub/ calls play the user's mobile app.
 */
class LoginappAirlock2FATest {

	/**
	 * Because the field is static, JUnit creates one directory for the whole class; it holds the
	 * server configuration and the stub's log file.
	 */
	@TempDir
	static Path configRoot;

	private static TestServer server;
	/**
	 * The child JVM running the stub server; stop() destroys it.
	 */
	private static Process standIn;
	/**
	 * This is read by config() while the server starts, so it must be set before TestServer.start
	 * runs.
	 */
	private static int standInPort;

	@BeforeAll
	static void start() throws Exception {
		// The port is chosen before the server starts because config() writes it into both the
		// back-end and the front-end URL of the server section.
		standInPort = TestServer.freePort();
		// Runs the stub's source file with the current JDK's java launcher and class path. The
		// trailing arguments are the port, then the service id and the two keys, which must equal
		// those in config(). Output goes to a file, so nothing has to drain the child's pipe.
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs/airlock2fa-server/Airlock2FAServer.java", String.valueOf(standInPort),
				"test-service", "test-auth-key", "test-admin-key").redirectErrorStream(true)
				.redirectOutput(new File(configRoot.toFile(), "a2fa-stand-in.log")).start();
		// Boots the server with config() as its configuration and returns once
		// awaitUnlicensed("loginapp") completes; users and license are added only after that.
		server = TestServer.start(configRoot, "loginapp", LoginappAirlock2FATest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		// Alice drives every flow; bob only supplies a second activated device for the recovery
		// phase.
		server.storeUser("alice", "Alice-Secret-1");
		server.storeUser("bob", "Bob-Secret-1");
		// Licenses the server for the named features; the lambda reports whether the configuration
		// is active and licensed.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "Airlock2FA");
		// The stub compiles its source when it launches, so readiness is polled with plain socket
		// connects, and a refused connect counts as not ready yet.
		TestServer.await(() -> {
			try (Socket probe = new Socket("127.0.0.1", standInPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the server before the stub; destroy() does not wait for the child to exit.
		server.stop();
		standIn.destroy();
	}

	/**
	 * The web flow shows an activation code that alice's app activates, bound to the app's own flow (a missing or mistyped
	 * code is refused); she then logs in with each factor (a wrong passcode is refused) and recovers the device on a fresh
	 * installation of the app, naming bob's activated device too, which stays as it was.
	 */
	@Test
	void activatesADeviceLogsInWithEachFactorRefusingAWrongPasscodeAndRecoversTheDevice() throws Exception {
		// The web flow issues the activation code, and polling before the app has acted must still
		// report that polling is required.
		Browser web = browser();
		login(web, "a2fa-activate");
		String code = group("activation_code=(\\w+)", web.post("/airlock-2fa/activation/challenge/retrieve", "{}").body());
		assertNextStep("AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED", web.post("/airlock-2fa/activation/status/poll", "{}"));
		// A separate binding flow checks input handling first: an empty body fails with 400
		// VALIDATION_FAILED.
		Browser mistyped = browser();
		assertNextStep("AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_REQUIRED", login(mistyped, "a2fa-bind"));
		HttpResponse<String> noCode = mistyped.post("/airlock-2fa/activation/start", "{}");
		assertEquals(400, noCode.statusCode(), noCode.body());
		assertTrue(noCode.body().contains("\"code\":\"VALIDATION_FAILED\""), noCode.body());
		// Prefixing "0" gives a code that differs from the issued one, so the 403 comes from the
		// code's value alone.
		HttpResponse<String> invalid = mistyped.post("/airlock-2fa/activation/start", "{\"activationCode\":\"0" + code + "\"}");
		assertEquals(403, invalid.statusCode(), invalid.body());
		assertTrue(invalid.body().contains("\"code\":\"AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_INVALID\""), invalid.body());
		// Only the app's own binding flow with the right code reaches ACTIVATION_REQUIRED; the
		// stub's activate call then completes both this flow and the web flow that issued the
		// code.
		Browser mobileApp = browser();
		assertNextStep("AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_REQUIRED", login(mobileApp, "a2fa-bind"));
		assertNextStep("AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED", mobileApp.post("/airlock-2fa/activation/start", "{\"activationCode\":\"" + code + "\"}"));
		// The reply carries user_id and device_id, and every later phase reuses them.
		Map<?, ?> device = (Map<?, ?>) app("POST", "activate", "{\"activation_code\":\"" + code + "\"}");
		assertDone(mobileApp.post("/airlock-2fa/activation/status/poll", "{}"));
		assertDone(web.post("/airlock-2fa/activation/status/poll", "{}"));

		// One-Touch: after the password the flow waits for polling or offline, and the stub must
		// list exactly one pending session for alice, which her device approves.
		Browser push = browser();
		assertNextStep("AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED", login(push, "a2fa-login"));
		List<?> sessions = (List<?>) app("GET", "users/" + device.get("user_id") + "/sessions", null);
		assertEquals(1, sessions.size(), sessions.toString());
		approve((String) ((Map<?, ?>) sessions.get(0)).get("session_id"), device);
		assertDone(push.post("/airlock-2fa/status/poll", "{}"));
		// The root page names alice only once the flow has logged her in.
		assertTrue(push.get("/").body().contains("alice"));

		// Online QR code: the session id is read from the QR image that the password check returns
		// in challengeImage.
		Browser onlineQrCode = browser();
		approve(scan(group("\"challengeImage\":\"([^\"]+)\"", login(onlineQrCode, "a2fa-online-qr").body())), device);
		assertDone(onlineQrCode.post("/airlock-2fa/status/poll", "{}"));

		// Mobile-only: the password check's body carries the session id directly as session=<id>.
		Browser mobileOnly = browser();
		approve(group("session=([\\w-]+)", login(mobileOnly, "a2fa-mobile-only").body()), device);
		assertDone(mobileOnly.post("/airlock-2fa/status/poll", "{}"));

		Browser passcode = browser();
		offline(passcode);
		// A wrong passcode is the right one plus one, wrapped modulo 1,000,000 and zero-padded to
		// six digits, so 004217 becomes 004218 and 999999 becomes 000000; parseInt requires a
		// numeric passcode.
		String wrong = String.format("%06d", (Integer.parseInt(passcode(device)) + 1) % 1_000_000);
		HttpResponse<String> refused = passcode.post("/airlock-2fa/passcode/check", "{\"passcode\":\"" + wrong + "\"}");
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("\"code\":\"AIRLOCK_2FA_PASSCODE_WRONG\""), refused.body());
		// After the refused attempt the same flow still accepts a passcode fetched from the stub.
		assertDone(passcode.post("/airlock-2fa/passcode/check", "{\"passcode\":\"" + passcode(device) + "\"}"));

		Browser offlineQrCode = browser();
		// Offline QR code: the session comes from the image in the offline switch's body, and the
		// stub returns that session's OTP.
		String session = scan(group("\"challengeImage\":\"([^\"]+)\"", offline(offlineQrCode)));
		String otp = (String) ((Map<?, ?>) app("GET", "sessions/" + session + "/otp", null)).get("otp");
		assertDone(offlineQrCode.post("/airlock-2fa/offline-qr-code/otp/check", "{\"otp\":\"" + otp + "\"}"));

		// Bob runs the activation application, so his device is activated from the web challenge
		// alone, without any binding flow.
		Browser bob = browser();
		assertEquals(401, bob.post("/applications/a2fa-activate/access", "{}").statusCode());
		bob.post("/password/check", "{\"username\":\"bob\",\"password\":\"Bob-Secret-1\"}");
		Map<?, ?> bobsDevice = (Map<?, ?>) app("POST", "activate", "{\"activation_code\":\""
				+ group("activation_code=(\\w+)", bob.post("/airlock-2fa/activation/challenge/retrieve", "{}").body()) + "\"}");
		assertDone(bob.post("/airlock-2fa/activation/status/poll", "{}"));

		Browser recovery = browser();
		// Recovery names alice's and bob's device ids; the stub's recover call with the returned
		// flowBindingToken completes alice's flow.
		assertNextStep("AIRLOCK_2FA_RECOVERY_DEVICES_REQUIRED", login(recovery, "a2fa-recover"));
		HttpResponse<String> started = recovery.post("/airlock-2fa/recovery/start",
				"{\"deviceIds\":[\"" + device.get("device_id") + "\",\"" + bobsDevice.get("device_id") + "\"]}");
		assertNextStep("AIRLOCK_2FA_RECOVERY_REQUIRED", started);
		app("POST", "recover", "{\"binding_token\":\"" + group("\"flowBindingToken\":\"(\\w+)\"", started.body()) + "\"}");
		assertDone(recovery.post("/airlock-2fa/recovery/status/poll", "{}"));
		// The stub must still answer 200 for bob's passcode; this is the only check that his
		// device was left as it was.
		passcode(bobsDevice);
	}

	/** Starts the application's flow and enters alice's password; answers the password check. */
	private static HttpResponse<String> login(Browser browser, String application) throws Exception {
		// Each flow has to begin unauthenticated, so access answers 401 before the password check
		// continues that flow.
		assertEquals(401, browser.post("/applications/" + application + "/access", "{}").statusCode());
		return browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
	}

	/** A login of alice past her password, switched to the offline factors; answers the switch's body. */
	private static String offline(Browser browser) throws Exception {
		// Always uses a2fa-login, whose step offers Passcode and Offline QR Code as fallbacks.
		login(browser, "a2fa-login");
		HttpResponse<String> offline = browser.post("/airlock-2fa/offline", "{}");
		assertNextStep("AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED", offline);
		return offline.body();
	}

	/**
	 * Answers approve for a session as the device would; the session id comes from the stub's
	 * session list, a QR image or the mobile-only body.
	 */
	private static void approve(String session, Map<?, ?> device) throws Exception {
		app("POST", "sessions/" + session, "{\"answer\":\"approve\",\"device_id\":\"" + device.get("device_id") + "\"}");
	}

	/**
	 * Passes only for a 200 whose body names this exact nextAuthStep; the body serves as the
	 * failure message.
	 */
	private static void assertNextStep(String nextStep, HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"nextAuthStep\":\"" + nextStep + "\""), response.body());
	}

	/**
	 * A completed flow is a 200 with no nextAuthStep at all, so any further step fails this check.
	 */
	private static void assertDone(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(!response.body().contains("nextAuthStep"), response.body());
	}

	/** The session that the app reads from a QR code's image. */
	private static String scan(String png) throws Exception {
		// Devices.qrText gives the image's text, and the session= value is taken from it.
		return group("session=([\\w-]+)", Devices.qrText(png));
	}

	/**
	 * The stub's current passcode for the device; app() fails the test unless the stub answers
	 * 200.
	 */
	private static String passcode(Map<?, ?> device) throws Exception {
		return (String) ((Map<?, ?>) app("GET", "devices/" + device.get("device_id") + "/passcode", null)).get("passcode");
	}

	/**
	 * Returns group 1 of the first match, and no match fails the test with the whole text as its
	 * message; every pattern here has a mandatory group, so callers never get null.
	 */
	private static String group(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	/** A call that the stand-in's /stub/ API answers in the role of the user's mobile app. */
	private static Object app(String method, String path, String body) throws Exception {
		// A new HttpClient is built for each call, and a null body sends no content, as the GET
		// calls need. The reply is parsed as an untyped Object, so callers cast it to Map or List
		// according to the endpoint.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + standInPort + "/stub/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readValue(response.body(), Object.class);
	}

	/**
	 * Each flow gets its own Browser, rooted at the public authentication REST path.
	 */
	private static Browser browser() {
		return new Browser(server.url("/auth/rest/public/authentication"));
	}

	/**
	 * The Loginapp of the example with applications whose flows run an Airlock 2FA step after the password: activation,
	 * its binding to the app's flow, login (One-Touch, passcode, offline QR code), login by online QR code, mobile-only
	 * login, and recovery.
	 */
	private static String config(String jdbcUrl) {
		// Takes the example's loginapp section between the two markers and adds the six
		// applications after defaultApplication; if the example's text differs, replace changes
		// nothing and the applications stay unregistered.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				      defaultApplication:
				        ref: loginapp-default-application
				""", """
				      defaultApplication:
				        ref: loginapp-default-application
				      applications:
				        - pluginList:
				            - ref: a2fa-activate-app
				            - ref: a2fa-login-app
				            - ref: a2fa-recover-app
				            - ref: a2fa-bind-app
				            - ref: a2fa-online-qr-app
				            - ref: a2fa-mobile-only-app
				""");
		// The activation, binding and recovery steps sit under the shared prefix, and the login
		// steps under the authentication prefix.
		String shared = "com.taldezo.iam.flow.shared.application.configuration.airlock2fa.";
		String authentication = "com.taldezo.iam.authentication.application.configuration.airlock2fa.";
		// Each application() call adds one a2fa-<id> set, and factors() extends the login steps.
		// In the final block %1$s is the stub's URL, used as both back-end and front-end URL, and
		// %2$s is the Base64 storage encryption secret.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + application("activate", shared + "Airlock2FAActivationStepConfig", "")
				+ application("bind", shared + "Airlock2faActivationTrustedSessionBindingStepConfig", "")
				+ application("recover", shared + "Airlock2faRecoveryTrustedSessionBindingStepConfig", "")
				+ application("login", authentication + "Airlock2FAUserFactorAuthenticationStepConfig", factors("One-Touch", "Passcode", "Offline QR Code"))
				+ application("online-qr", authentication + "Airlock2FAUserFactorAuthenticationStepConfig", factors("Online QR Code", "Passcode"))
				+ application("mobile-only", authentication + "Airlock2FAMobileOnlyAuthenticationStepConfig", "")
				+ """
				  - id: a2fa-settings
				    displayName: Airlock 2FA Settings
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings
				    properties:
				      repository:
				        ref: a2fa-repository
				      futuraeServer:
				        ref: futurae
				  - id: a2fa-repository
				    displayName: Airlock 2FA Repository
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FARepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				      storageEncryptionConfig:
				        ref: storage-encryption
				  - id: storage-encryption
				    displayName: Storage Encryption
				    type: com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig
				    properties:
				      secret: %2$s
				  - id: futurae
				    displayName: Airlock 2FA Server
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig
				    properties:
				      serviceId: test-service
				      authApiKey: test-auth-key
				      adminApiKey: test-admin-key
				      backEndUrl: %1$s
				      frontEndUrl: %1$s
				""".formatted("http://127.0.0.1:" + standInPort, Base64.getEncoder().encodeToString(new byte[96]));
	}

	/**
	 * Adds generateLoginId: false and a factors valueList with one entry per name, in order;
	 * factors("Online QR Code", "Passcode") yields two entries. The six-space indent continues the
	 * step's properties block from application().
	 */
	private static String factors(String... factors) {
		return "      generateLoginId: false\n      factors:\n        - valueList:\n" + String.join("", java.util.Arrays.stream(factors)
				.map(factor -> "            - " + factor + "\n").toList());
	}

	/**
	 * Emits four entries, a2fa-<id>-app, -id, -flow and -step, where the flow runs the shared
	 * password step and then this step. stepProperties is appended as is, so it must be written at
	 * the six-space indent of the step's properties.
	 */
	private static String application(String id, String stepType, String stepProperties) {
		return """
				  - id: a2fa-%1$s-app
				    displayName: Airlock 2FA Application %1$s
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: a2fa-%1$s-id
				      authenticationFlow:
				        ref: a2fa-%1$s-flow
				  - id: a2fa-%1$s-id
				    displayName: Airlock 2FA Application ID %1$s
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: a2fa-%1$s
				  - id: a2fa-%1$s-flow
				    displayName: Airlock 2FA Flow %1$s
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: loginapp-password-step
				            - ref: a2fa-%1$s-step
				  - id: a2fa-%1$s-step
				    displayName: Airlock 2FA Step %1$s
				    type: %2$s
				    properties:
				      airlock2faSettings:
				        ref: a2fa-settings
				""".formatted(id, stepType) + stepProperties;
	}
}
