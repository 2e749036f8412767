/*
 * Runs WebServerMain from a temporary config root that holds one instance's properties. One test
 * checks a full start against H2 over HTTP and JDBC; the other checks that prepare rejects an
 * unknown instance or a missing root. instance() writes instances/<name>/instance.properties, the
 * layout both main and prepare read.
 */
package com.taldezo.iam.application.webserver.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerMainTest {

	@TempDir
	Path configRoot;

	@Test
	void startsTheServerWithH2AndAnswersLiveness() throws Exception {
		int port = freePort();
		// A second free port, for the H2 TCP server named in the JDBC URL.
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		instance("test", "iam.web-server.http.port = " + port + "\niam.modules = h2\niam.h2.jdbc.url = " + jdbcUrl + "\n");
		Thread server = new Thread(() -> {
			try {
				// main keeps serving, so it runs on its own thread while the test polls the port.
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Daemon, so the still-running server does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();

		HttpResponse<String> response = get("http://127.0.0.1:" + port + "/health/live");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().startsWith("{\"status\":\"UP\""), response.body());
		// Only one instance exists, so it is chosen without --instance and its name is published
		// as a system property.
		assertEquals("test", System.getProperty("iam.instance.name"));
		assertEquals(200, get("http://127.0.0.1:" + port + "/h2-console/").statusCode());
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				ResultSet tables = connection.getMetaData().getTables(null, null, "MEDUSA_USER", null)) {
			// The MEDUSA_USER table exists only if the start created the schema.
			assertTrue(tables.next(), "the schema is created at start");
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void refusesAnUnknownInstanceAndAMissingConfigRoot() throws IOException {
		instance("one", "");
		IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
				() -> WebServerMain.prepare(new String[] {"--config-root", configRoot.toString(), "--instance", "other"}));
		assertTrue(unknown.getMessage().startsWith("Instance not found"), unknown.getMessage());
		IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
				() -> WebServerMain.prepare(new String[] {"--config-root", configRoot.resolve("none").toString()}));
		assertTrue(missing.getMessage().startsWith("Config root is not a directory"), missing.getMessage());
	}

	private void instance(String name, String properties) throws IOException {
		Path dir = Files.createDirectories(configRoot.resolve("instances").resolve(name));
		Files.writeString(dir.resolve("instance.properties"), properties);
	}

	private static HttpResponse<String> get(String url) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		// Retries only connection failures, up to 51 attempts 200 ms apart, about ten seconds in
		// all; any HTTP response, whatever its status, returns at once.
		for (int attempt = 0; ; attempt++) {
			try {
				return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				if (attempt == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}
}
