/*
 * Starts the API policy service webapp on an H2 database through TestServer, seeds one technical
 * client straight into that database, and calls the resolve endpoint over HTTP with a signed HS512
 * ticket in the X-AL-ApiPolicy-Auth header. The generated config and the test share two secrets.
 * SHARED_SECRET is both the config's sharedSecret and the key ticket() signs with. STORAGE_SECRET
 * encrypts the stored API key secret and also feeds the service's storage encryption. The
 * unlicensed test carries @Order(1), so under OrderAnnotation it runs before the unannotated
 * tests. Each of those calls licensed() itself because their order among one another is not fixed.
 */
package com.taldezo.iam.apipolicyservice;

import static com.taldezo.iam.testsupport.TestServer.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.apipolicyservice.app.infrastructure.Configuration;
import com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.core.domain.model.jwt.Plaintext;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret;
import com.taldezo.iam.testsupport.TestServer;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API Policy Service webapp as the start deploys it (H2 server, launcher, web.xml, listeners and
 * REST applications) from a config root of the test. The start runs unlicensed; the licensed tests
 * enter past the licence check by the test's own activation of the module's configuration, with a
 * licence of the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiPolicyServiceTest {

	/**
	 * Built from a fixed seed, so every run derives the same 64 bytes; 64 bytes are 512 bits, the
	 * key length HS512 signing needs.
	 */
	private static final String SHARED_SECRET = base64(64, 1);
	/**
	 * Seed 2 keeps it apart from the shared secret; it must reach both the config and
	 * storeTechnicalClient, or the service could not decrypt the stored key secret.
	 */
	private static final String STORAGE_SECRET = base64(96, 2);

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static String apiKey;

	@BeforeAll
	static void start() throws Exception {
		// config is handed over as a function of the JDBC URL, since only TestServer knows the
		// database it starts; the module id given to awaitUnlicensed matches the spec id in
		// config.
		server = TestServer.start(configRoot, "api-policy-service", ApiPolicyServiceTest::config,
				ParameterSpec.API_POLICY_SERVICE_CLASSPATH).awaitUnlicensed("api-policy-service");
		// Runs after start because it connects to the server's own database URL; it also sets
		// apiKey for all tests.
		storeTechnicalClient(server.jdbcUrl());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	@Order(1)
	void withoutLicenceTheModuleIsNotActiveAndAnswers501() throws Exception {
		// While unlicensed, the module's activation state names the licence.
		assertTrue(read(server.activationState("api-policy-service")).contains("license"));
		// The ticket is valid and the key is stored, yet the answer is 501: the refusal comes from
		// the inactive module, not from authentication.
		assertEquals(501, resolve(ticket(SHARED_SECRET), apiKey).statusCode());
	}

	@Test
	void resolvesAnApiKeyForAnAuthenticatedGatewayAndRefusesAWrongOrMissingTicket() throws Exception {
		licensed();
		HttpResponse<String> response = resolve(ticket(SHARED_SECRET), apiKey);
		assertEquals(200, response.statusCode(), response.body());
		// Each expected fragment mirrors a seeded row: the principal's id and display name, the
		// subscription id, and the plan map keyed by the plan name "gold" with its rate limit of
		// 100.
		assertTrue(response.body().contains("\"id\":\"client-1\""), response.body());
		assertTrue(response.body().contains("\"displayName\":\"Client One\""), response.body());
		assertTrue(response.body().contains("\"subscriptionId\":\"subscription-1\""), response.body());
		assertTrue(response.body().contains("\"gold\":{\"rateLimit\":100}"), response.body());

		// A ticket signed with the seed-3 bytes fails verification against the shared secret, and
		// a request with no header at all is refused the same way.
		assertEquals(403, resolve(ticket(base64(64, 3)), apiKey).statusCode());
		assertEquals(403, resolve(null, apiKey).statusCode());
	}

	@Test
	void answersAnUnknownApiKeyWithItsErrorCode() throws Exception {
		licensed();
		// A newly generated key has no stored row, so the lookup fails with 400 and an error code,
		// not with 403 or 501.
		HttpResponse<String> response = resolve(ticket(SHARED_SECRET), ApiKeySecret.randomApiKeySecret().asString());
		assertEquals(400, response.statusCode(), response.body());
		assertTrue(response.body().contains("API_KEY_NOT_FOUND"), response.body());
	}

	@Test
	void reportsReadinessOnceActive() throws Exception {
		licensed();
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(server.url("/api-policy-service/rest/health/ready"))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("\"name\":\"configActivation\",\"status\":\"UP\""), response.body());
	}

	private static void licensed() throws Exception {
		// The lambda tells the test server when the licence has taken hold: the global config is
		// active and the module's configuration reports itself licensed.
		server.license(ApiPolicyServiceAppConfig.API_POLICY_SERVICE_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "ApiPolicyService", "TechClients");
	}

	private static HttpResponse<String> resolve(String ticket, String key) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.url("/api-policy-service/rest/resolve-tech-client")))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"apiKey\":\"" + key + "\"}"));
		// A null ticket leaves the header out entirely, which is the missing-ticket case.
		if (ticket != null) {
			request.header("X-AL-ApiPolicy-Auth", ticket);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The ticket that the gateway sends: its name in the claim "waf", signed with the given secret.
	 */
	private static String ticket(String secret) throws Exception {
		Date now = new Date();
		// The ticket is issued and valid from now and expires 60_000 ms later, so it is good for
		// one minute; the gateway name travels in the "waf" claim.
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS512), new JWTClaimsSet.Builder()
				.issuer("gateway")
				.claim("waf", "gateway-1")
				.issueTime(now)
				.notBeforeTime(now)
				.expirationTime(new Date(now.getTime() + 60_000))
				.build());
		// The base64 text is decoded so the raw bytes form the HMAC key, the same bytes the
		// config's sharedSecret carries.
		jwt.sign(new MACSigner(Base64.getDecoder().decode(secret)));
		return jwt.serialize();
	}

	/**
	 * One technical client with an API key and a subscription with one plan, stored as the
	 * technical client repository stores them.
	 */
	private static void storeTechnicalClient(String jdbcUrl) throws Exception {
		ApiKeySecret secret = ApiKeySecret.randomApiKeySecret();
		apiKey = secret.asString();
		// Encrypts the API key's secret value with keys derived from STORAGE_SECRET, the same
		// secret the storage-encryption config receives, so the repository can decrypt this row.
		String encryptedSecret = new JwtHmacAndAesGcmEncryptionImpl(JwtSecret.jwtSecret(STORAGE_SECRET).getJwtKeys())
				.hmacAndEncrypt(new Plaintext(secret.getValue().asString())).getValue();
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password")) {
			// The order follows the references: the subscription's generated pk feeds plan_usage
			// and principal, and the principal's pk feeds api_key.
			int subscription = insert(connection, "INSERT INTO subscription (id, display_name, tenant_id) VALUES (?, ?, ?)",
					"subscription-1", "Subscription One", "no_tenant");
			insert(connection, "INSERT INTO plan_usage (id, subscription_pk, name, rate_limit) VALUES (?, ?, ?, ?)",
					"plan-usage-1", subscription, "gold", 100);
			int principal = insert(connection,
					"INSERT INTO principal (id, display_name, label, locked, subscription_pk, tenant_id) VALUES (?, ?, ?, ?, ?, ?)",
					"client-1", "Client One", "label-1", 0, subscription, "no_tenant");
			// The key is stored under its fingerprint. valid_from an hour back makes it valid now,
			// valid_to null leaves it open-ended, and locked 0 keeps it usable.
			insert(connection, "INSERT INTO api_key (principal_pk, fingerprint, secret, locked, valid_from, valid_to, tenant_id)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?)",
					principal, secret.getFingerprint().asString(), encryptedSecret, 0,
					Timestamp.from(Instant.now().minusSeconds(3600)), null, "no_tenant");
		}
	}

	/**
	 * Returns the generated primary key "pk", or 0 for a table that has none.
	 */
	private static int insert(Connection connection, String sql, Object... values) throws Exception {
		// Chooses by the SQL text: inserts into plan_usage or api_key ask for no key, and every
		// other insert asks for the generated "PK" column.
		boolean generatesPk = !sql.contains("plan_usage") && !sql.contains("api_key");
		try (PreparedStatement statement = generatesPk ? connection.prepareStatement(sql, new String[] {"PK"})
				: connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
			if (!generatesPk) {
				return 0;
			}
			try (ResultSet keys = statement.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	private static String config(String jdbcUrl) {
		// Four linked entries: the service refers to the repository, which refers to the database
		// and the storage encryption. The three %s receive, in order, the shared secret, the JDBC
		// URL and the storage secret.
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: api-policy-service
				    displayName: api-policy-service
				    type: com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig
				    properties:
				      repository:
				        ref: repository
				      sharedSecret: %s
				  - id: repository
				    displayName: Technical Client Repository
				    type: com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				      storageEncryptionConfig:
				        ref: storage-encryption
				  - id: database
				    displayName: Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				  - id: storage-encryption
				    displayName: Storage Encryption
				    type: com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig
				    properties:
				      secret: %s
				""".formatted(SHARED_SECRET, jdbcUrl, STORAGE_SECRET);
	}

	private static String base64(int bytes, int seed) {
		byte[] value = new byte[bytes];
		// Random with a fixed seed yields the same bytes on each run, so equal seeds give equal
		// secrets and different seeds give different ones.
		new Random(seed).nextBytes(value);
		return Base64.getEncoder().encodeToString(value);
	}
}
