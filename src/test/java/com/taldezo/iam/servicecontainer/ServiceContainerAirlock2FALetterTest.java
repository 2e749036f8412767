/*
 * Checks that the scheduled activation-letter task turns a stored 2FA activation order into
 * exactly one rendered text letter and removes the order. start launches a stub 2FA server in its
 * own JVM and enrols an account there through the signed API. It then seeds the user, a 2FA user
 * row that links to that account, and an order. The test starts the task by its schedule name and
 * waits for the order table to empty. config wires the task to the stub's URL, service id and
 * keys, to a random storage-encryption secret and to the letters directory.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Airlock 2FA activation letters of the service container (SC-5): an order from the Adminapp for
 * an account of the 2FA cloud stand-in (stubs/airlock2fa-server) becomes a letter with a new
 * activation code, rendered as plain text, and the order is removed.
 */
class ServiceContainerAirlock2FALetterTest {

	/**
	 * These values must match the service id and auth key that the stub process receives on its
	 * command line, because both the task's server settings and enrol's signature use them.
	 */
	private static final String SERVICE = "sc-service";
	private static final String AUTH_KEY = "sc-auth-key";

	@TempDir
	static Path configRoot;

	private static ServiceContainerHarness server;
	/**
	 * The stub server process; stop destroys it after closing the harness.
	 */
	private static Process standIn;
	private static Path letters;

	@BeforeAll
	static void start() throws Exception {
		int a2faPort = ServiceContainerHarness.freePort();
		// Runs the stub as a single source file, on the same JDK and classpath as the tests, with
		// port, service id, auth key and admin key as arguments. Its output goes to a log file in
		// the temporary directory instead of the test console.
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs/airlock2fa-server/Airlock2FAServer.java", String.valueOf(a2faPort),
				SERVICE, AUTH_KEY, "sc-admin-key").redirectErrorStream(true)
				.redirectOutput(configRoot.resolve("a2fa-stand-in.log").toFile()).start();
		// Created before the harness is built, because the config lambda formats this static field
		// into outputDirectory.
		letters = Files.createDirectories(configRoot.resolve("letters"));
		// A fresh random secret on every run, Base64-encoded into the repository's
		// storageEncryptionConfig.
		byte[] secret = new byte[96];
		new SecureRandom().nextBytes(secret);
		server = new ServiceContainerHarness(configRoot, jdbcUrl -> config(jdbcUrl, "http://127.0.0.1:" + a2faPort,
				Base64.getEncoder().encodeToString(secret)));
		// The account id returned by the stub is needed for the 2FA user row below; enrol keeps
		// retrying until the stub accepts connections.
		String accountId = enrol(a2faPort);
		server.update("INSERT INTO medusa_user (username, givenname) VALUES ('alice', 'Alice')");
		// pk 5 ties this 2FA user to the order below and to the letter row the test expects; the
		// stub's account id is stored as the 2FA user id.
		server.update("INSERT INTO airlock_2fa_user (pk, airlock_2fa_user_id, iam_user_id, tenant_id) VALUES (5, ?, 'alice', 'no_tenant')", accountId);
		// An order created by admin; the test later expects a letter row with the same pk and
		// creator.
		server.update("INSERT INTO airlock_2fa_activation_order (id, airlock_2fa_user_pk, creator, ordered_at) VALUES ('order-1', 5, 'admin', 0)");
		server.licensed(Set.of("AirlockIAM", "Airlock2FA"), 1);
	}

	@AfterAll
	static void stop() {
		server.close();
		standIn.destroy();
	}

	@Test
	void anOrderedActivationLetterIsRenderedAndTheOrderRemoved() throws Exception {
		assertEquals(200, server.startTask("Activation Letters"));
		// startTask only confirms the start with 200, so the test polls until the order row is
		// gone before it inspects the letters.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM airlock_2fa_activation_order") == 0);
		assertEquals(1, server.count("SELECT COUNT(*) FROM airlock_2fa_activation_letter WHERE airlock_2fa_user_pk = 5 AND creator = 'admin'"));
		try (Stream<Path> files = Files.list(letters)) {
			List<Path> rendered = files.toList();
			assertEquals(1, rendered.size());
			String letter = Files.readString(rendered.get(0));
			// The text renderer's output must carry the given name, which comes through the user
			// store's givenname context column, and an activationQRCode entry.
			assertTrue(letter.contains("givenname = Alice") && letter.contains("activationQRCode = "), letter);
		}
	}

	/** An account of the stand-in, as the Adminapp's enrolment creates it. */
	private static String enrol(int port) throws Exception {
		String body = "{}";
		String path = "/srv/auth/v1/user/enroll";
		String date = "Tue, 15 Dec 2026 00:00:00 GMT";
		// The signature is HMAC-SHA256 with AUTH_KEY over date, method, host, path and body,
		// joined by newlines; the trailing empty element makes the signed text end with a newline.
		// The FT-Date header carries the same date, and the host matches the request URL, so both
		// sides sign the same text.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(AUTH_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String signature = HexFormat.of().formatHex(mac.doFinal(
				String.join("\n", date, "POST", "127.0.0.1", path, body, "").getBytes(StandardCharsets.UTF_8)));
		// Basic auth carries the service id as the user name and the hex signature as the
		// password.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("FT-Date", date).header("Content-Type", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((SERVICE + ":" + signature).getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> enrolled = null;
		// Makes up to 100 attempts 200 ms apart, about 20 seconds in all, while the stub JVM is
		// still starting. Only a refused connection is retried; any other failure ends the test.
		for (int i = 0; i < 100 && enrolled == null; i++) {
			try {
				enrolled = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			} catch (java.net.ConnectException e) {
				Thread.sleep(200);
			}
		}
		assertEquals(200, enrolled.statusCode(), enrolled.body());
		// The stub's JSON answer names the new account in user_id.
		return (String) new ObjectMapper().readValue(enrolled.body(), Map.class).get("user_id");
	}

	/**
	 * t fills %1$s as the package prefix of the container's configuration classes; %6$s serves as
	 * both the back-end and the front-end URL.
	 */
	private static String config(String jdbcUrl, String a2faUrl, String storageSecret) {
		String t = "com.taldezo.iam.servicecontainer.app.application.configuration.";
		// server(...) here is the harness's statically imported method, not the server field. With
		// interval never, the task runs when the test starts it, and the schedule name must equal
		// the name passed to startTask.
		return server("""
				      serviceContainerSharedSecret: sc-secret
				      acceptedSsoTicketRepository:
				        type: com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig
				""", "scheduler") + """
				  - id: scheduler
				    displayName: Scheduler
				    type: %1$sServiceConfig
				    properties:
				      service:
				        type: %1$sTaskSchedulerService
				        properties:
				          checkIntervalMillis: "1000"
				          tasks:
				            - pluginList:
				                - ref: letters
				  - id: letters
				    displayName: Activation Letters
				    type: %1$sTaskSchedule
				    properties:
				      name: Activation Letters
				      interval: never
				      task:
				        type: %1$stask.airlock2fa.Airlock2FAActivationLetterOrderTaskConfig
				        properties:
				          outputDirectory: %2$s
				          renderer: {type: com.taldezo.iam.core.misc.util.report.TextReportRenderer}
				          userStore:
				            type: com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider
				            properties:
				              databaseUserPersister:
				                type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister
				                properties: {sqlDataSource: {ref: database}, userTableName: medusa_user, colUserName: username,
				                  colPassword: pwd_hash, colUserLocked: locked, colFailedLogins: failed_logins, colRoleString: roles,
				                  colDeleted: deleted, contextDataColumns: [{pluginList: [{type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig,
				                  properties: {contextDataName: {type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig,
				                  properties: {contextDataName: givenname}}}}]}]}
				          airlock2faSettings:
				            type: com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings
				            properties:
				              repository:
				                type: com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FARepositoryConfig
				                properties:
				                  sqlDataSource: {ref: database}
				                  storageEncryptionConfig:
				                    type: com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig
				                    properties: {secret: %3$s}
				              futuraeServer:
				                type: com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig
				                properties: {serviceId: %4$s, authApiKey: %5$s, adminApiKey: sc-admin-key, backEndUrl: "%6$s", frontEndUrl: "%6$s"}
				""".formatted(t, letters, storageSecret, SERVICE, AUTH_KEY, a2faUrl) + database(jdbcUrl);
	}
}
