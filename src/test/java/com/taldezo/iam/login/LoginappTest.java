/*
 * Starts the Loginapp once for the whole class on a temporary config root and waits until it
 * stands unlicensed, then stores user alice. Every test sends HTTP requests to the public
 * authentication REST API through a Browser. The first test runs before any licence exists. Each
 * of the others calls licensed() before its requests, installing a licence through the module's
 * configuration.
 */
package com.taldezo.iam.login;

import static com.taldezo.iam.testsupport.TestServer.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Loginapp as the start deploys it (H2 server, launcher, web.xml, listener and REST
 * applications) from a config root of the test with the Loginapp section of the example
 * configuration, called as the single-page application calls it. The start runs unlicensed; the
 * licensed tests enter past the licence check by the test's own activation of the module's
 * configuration, with a licence of the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginappTest {

	@TempDir
	static Path configRoot;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// config receives the test database's JDBC URL; the server must reach the unlicensed state
		// for loginapp before alice's password is stored.
		server = TestServer.start(configRoot, "loginapp", LoginappTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	@Order(1)
	void withoutLicenceTheModuleIsNotActiveAndAnswers501() throws Exception {
		assertTrue(read(server.activationState("loginapp")).contains("license"));
		// Unlicensed, the REST call answers 501 and the login servlet path gives 404.
		HttpResponse<String> response = browser().post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(501, response.statusCode(), response.body());
		assertEquals(404, browser().send(HttpRequest.newBuilder(URI.create(server.url("/auth/login")))).statusCode());
	}

	@Test
	void theLoginServletRedirectsToTheApplicationAccessPage() throws Exception {
		licensed();
		// The query string a=1 must be carried over to the end of the redirect target.
		HttpResponse<String> response = browser().send(HttpRequest.newBuilder(URI.create(server.url("/auth/login?a=1"))));
		assertEquals(302, response.statusCode(), response.body());
		assertTrue(response.headers().firstValue("Location").orElseThrow().endsWith("/auth/ui/app/auth/application/access?a=1"),
				response.headers().toString());
	}

	@Test
	void logsInWithUsernameAndPasswordToAnAuthenticatedSession() throws Exception {
		licensed();
		Browser browser = browser();
		// The same browser makes both calls, so the GET of the base path runs in the session the
		// password check left; a complete login names no further step.
		HttpResponse<String> authenticated = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(!authenticated.body().contains("nextAuthStep"), authenticated.body());

		HttpResponse<String> session = browser.get("/");
		assertEquals(200, session.statusCode(), session.body());
		assertTrue(session.body().contains("alice"), session.body());
	}

	@Test
	void refusesAWrongPassword() throws Exception {
		licensed();
		Browser browser = browser();
		// A wrong password gives 400 with USERNAME_PASSWORD_WRONG and asks for the password again;
		// the following GET shows the session was not authenticated as alice.
		HttpResponse<String> refused = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"wrong\"}");
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("\"code\":\"USERNAME_PASSWORD_WRONG\""), refused.body());
		assertTrue(refused.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), refused.body());
		HttpResponse<String> session = browser.get("/");
		assertTrue(!session.body().contains("alice"), session.body());
	}

	private static void licensed() throws Exception {
		// The licence is installed for the Loginapp configuration identifier; the lambda checks
		// that Config is active and the configuration instance reports itself licensed.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM");
	}

	private static Browser browser() {
		// A new Browser per call, rooted at the public authentication REST path so that relative
		// paths such as /password/check resolve below it.
		return new Browser(server.url("/auth/rest/public/authentication"));
	}

	/**
	 * The Loginapp section of the example configuration, on the test's database.
	 */
	private static String config(String jdbcUrl) {
		// The H2 header filled with the test's JDBC URL, followed by the example configuration
		// section picked out by the two given lines.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n");
	}
}
