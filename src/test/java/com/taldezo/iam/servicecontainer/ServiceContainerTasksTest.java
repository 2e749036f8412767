/*
 * Runs several service container tasks against an H2 database and checks their effects, using one
 * container for the whole class. start first writes input files and a listen-on-all-addresses
 * setting into the config root. It then builds the harness, whose config call embeds these
 * directories. After that it extends the user table, seeds one row per scenario and activates the
 * licence once for every test. Each test starts a task by name through the start-task endpoint,
 * polls the database or file system until the effect appears, and asserts on rows the other tests
 * do not touch. The last test checks that the endpoint answers 403 when reached on a non-loopback
 * address.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.nanos;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.schedule;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.scheduler;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.core.misc.tanserver.core.impl.PlainTokenListImpl;
import com.taldezo.iam.core.misc.tanserver.core.impl.TokenImpl;
import com.taldezo.iam.core.misc.util.password.hash.SHA256PasswordHash;
import com.taldezo.iam.testsupport.TestServer;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Service container tasks on H2 (SC-2 to SC-5), each started through StartTaskServlet: the user
 * trail log import, the certificate data extractor, the credential secret batch, the credential
 * report, the fixed TAN generator and the Vasco Cronto online activation token clean-up; and
 * StartTaskServlet refusing a caller from another host. Past the licence check by the test's own
 * activation of the module's configuration.
 */
class ServiceContainerTasksTest {

	@TempDir
	static Path configRoot;

	private static ServiceContainerHarness server;
	/**
	 * The old subdirectory, while the import task is configured with its parent, so finding this
	 * file proves subdirectories are scanned.
	 */
	private static Path trail;
	/**
	 * Output directory of the secret batch; single() expects exactly one file in it afterwards.
	 */
	private static Path secrets;
	/**
	 * Output directory of the credential report; only cara's letter may land here.
	 */
	private static Path certLetters;

	@BeforeAll
	static void start() throws Exception {
		trail = Files.createDirectories(configRoot.resolve("trail/old"));
		secrets = Files.createDirectories(configRoot.resolve("secrets"));
		certLetters = Files.createDirectories(configRoot.resolve("cert-letters"));
		// Fields are separated by |||. The first entry carries a uid and is imported; the second
		// has no user id and is left out.
		Files.writeString(trail.resolve("medusa-usertrail.log"), """
				2026-01-05 10:00:00,000|||INFO|||s1|||r1|||[DEFAULT]|||10.0.0.1|||10|||uid:alice - provided_uid:ali - Login ok
				2026-01-05 10:00:01,000|||INFO|||s2|||r2|||[DEFAULT]|||10.0.0.1|||20|||Started without a user
				""");
		// A .gz file that must stay after the import, so it is not treated as a matching file.
		Files.writeString(trail.resolve("medusa-usertrail.log.gz"), "2026-01-05 10:00:02,000|||INFO|||s3|||r3|||[DEFAULT]|||"
				+ "10.0.0.1|||30|||uid:gzip - provided_uid:gzip - Not imported\n");
		// the server listens on every address, so that a caller can come from another one of this machine
		Files.writeString(Files.createDirectories(configRoot.resolve("instances/common")).resolve("instance.properties"),
				"iam.web-server.http.address = 0.0.0.0\n");
		server = new ServiceContainerHarness(configRoot, ServiceContainerTasksTest::config);
		// The base table lacks the certificate, secret and secret-order columns, so they are added
		// through the running container's database before seeding.
		server.update("ALTER TABLE medusa_user ADD (cert_x509_data VARCHAR(4000), secret VARCHAR(500), "
				+ "secret_order_new INT DEFAULT 0 NOT NULL, secret_gen_date TIMESTAMP, secret_del_date TIMESTAMP)");
		server.update("INSERT INTO medusa_user (username, secret_order_new) VALUES ('ann', 1)");
		// bob's other credential was delivered one day ago, which is inside the 3-day delivery gap
		// configured for secrets, so he gets no secret.
		server.update("INSERT INTO medusa_user (username, secret_order_new, cert_del_date) VALUES ('bob', 1, ?)",
				Timestamp.from(Instant.now().minus(1, ChronoUnit.DAYS)));
		// cara has a certificate ordered and is the only one with a letter; dan has a subject but
		// no order, so he gets none.
		server.update("INSERT INTO medusa_user (username, cert_order_new, cert_subject_cn) VALUES ('cara', 1, 'Cara')");
		server.update("INSERT INTO medusa_user (username, cert_subject_cn) VALUES ('dan', 'Dan')");
		// Unparseable data that the extractor must skip while still reaching the records after it.
		server.update("INSERT INTO medusa_user (username, cert_x509_data) VALUES ('cid', 'not a certificate')");
		// A whole encoded certificate, base64 text in the string credential column.
		server.update("INSERT INTO medusa_user (username, cert_x509_data) VALUES ('eve', ?)",
				base64(certificate("Eve Example", 4242).getEncoded()));
		// Only the to-be-signed part, read by the task with isTbsData true.
		server.update("INSERT INTO medusa_user (username, cert_x509_data) VALUES ('tia', ?)",
				base64(certificate("Tia Example", 77).toASN1Structure().getTBSCertificate().getEncoded()));
		// A pending next list holding one hashed token, which the fixed TAN generator must drop.
		server.update("INSERT INTO medusa_user (username, matrix_next_list, matrix_order_new) VALUES ('tom', ?, 1)",
				TokenListHasher.hashedTokenListToBytes(new TokenListHasher(new SHA256PasswordHash()).hashList(
						new PlainTokenListImpl("pending", new Date(), new TanServerToken[] {new TokenImpl("1111")}))));
		// The token table's generation_date is written in the harness's nanos form of an instant.
		long now = nanos(Instant.now());
		long twoHoursAgo = nanos(Instant.now().minus(2, ChronoUnit.HOURS));
		// Two hours is more than the 3600 seconds kept: "stale" is deleted, "fresh" is too young,
		// and "device" has a different type, so it stays despite its age.
		for (Object[] token : new Object[][] {{"ONLINE_ACTIVATION", "stale", twoHoursAgo}, {"ONLINE_ACTIVATION", "fresh", now},
				{"VASCOCRONTO", "device", twoHoursAgo}}) {
			server.update("INSERT INTO token (type, serial_id, generation_date) VALUES (?, ?, ?)", token);
		}
		// Activated once here, after all rows are seeded, so none of the tests repeats the
		// activation.
		server.licensed(Set.of("AirlockIAM", "Matrixcard", "ClientCertificate"), 1);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** Only matching files are imported, also from subdirectories; an entry without a user id is left out. */
	@Test
	void theUserTrailLogImportStoresTheEntriesOfMatchingFilesAndDeletesThem() throws Exception {
		assertEquals(200, server.startTask("Import User Trail"));
		// Deletion of the plain log file is the sign that the import has finished.
		ServiceContainerHarness.await(() -> !Files.exists(trail.resolve("medusa-usertrail.log")));
		assertEquals(1, server.count("SELECT COUNT(*) FROM user_trail_log WHERE target_id = 'alice' "
				+ "AND authentee_provided_id = 'ali' AND message = 'Login ok' AND client_ip = '10.0.0.1'"));
		// A total of one proves that neither the entry without a user nor the .gz entry was
		// stored.
		assertEquals(1, server.count("SELECT COUNT(*) FROM user_trail_log"));
		assertTrue(Files.exists(trail.resolve("medusa-usertrail.log.gz")));
	}

	/**
	 * From a whole certificate, or from its to-be-signed part only; a record whose data is no
	 * certificate is skipped, and the next one is still handled.
	 */
	@Test
	void theCertificateDataExtractorCopiesSubjectAndSerialIntoTheRecord() throws Exception {
		assertEquals(200, server.startTask("Extract Certificates"));
		// Serial 4242 comes from the certificate built in start and is stored as decimal text.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'eve' "
				+ "AND cert_subject_cn = 'Eve Example' AND cert_serial = '4242'") == 1);
		// cid stays empty, and eve being filled afterwards shows that the bad record did not stop
		// the run.
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'cid' AND cert_subject_cn IS NULL"));
		assertEquals(200, server.startTask("Extract TBS Certificates"));
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'tia' "
				+ "AND cert_subject_cn = 'Tia Example' AND cert_serial = '77'") == 1);
	}

	/** A user whose other credential was delivered within the delivery gap gets no secret yet. */
	@Test
	void theCredentialSecretBatchStoresAndRendersANewSecretForAnOrderedCredential() throws Exception {
		assertEquals(200, server.startTask("Secrets"));
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'ann' "
				+ "AND secret_order_new = 0 AND secret IS NOT NULL") == 1);
		// The password renderer's template is the bare password, so the file holds only it, after
		// trimming the line end.
		String secret = Files.readString(single(secrets)).trim();
		// Stored as hex because the secret batch's hash configuration uses the hex encoder.
		byte[] hash = HexFormat.of().parseHex(server.value("SELECT secret FROM medusa_user WHERE username = 'ann'"));
		assertTrue(new SHA256PasswordHash().checkPasswordHash(secret, hash), secret);
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'bob' AND secret_order_new = 1 AND secret IS NULL"));
	}

	@Test
	void theCredentialReportRendersALetterForAnOrderedCredentialOnly() throws Exception {
		assertEquals(200, server.startTask("Certificate Letters"));
		// Delivery sets the date and clears the order flag; that pair is polled as the sign of
		// completion.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'cara' "
				+ "AND cert_order_new = 0 AND cert_del_date IS NOT NULL") == 1);
		Path letter = single(certLetters);
		assertTrue(letter.getFileName().toString().startsWith("cert-letter-cara-"), letter.toString());
		// The text renderer writes properties as "name = value" lines, and the subject comes from
		// the context data items on certs.
		assertTrue(Files.readString(letter).contains("cert_subject_cn = Cara\n"), Files.readString(letter));
	}

	/** The generated list replaces the current one and drops the pending new list. */
	@Test
	void theFixedTanGeneratorGivesTheUserAListOfTheFixedValue() throws Exception {
		assertEquals(200, server.startTask("Fixed TANs"));
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'tom' "
				+ "AND matrix_current_list IS NOT NULL") == 1);
		try (Connection connection = DriverManager.getConnection(server.jdbcUrl, "airlock", "password");
				ResultSet user = connection.createStatement().executeQuery(
						"SELECT matrix_current_list, matrix_next_list, matrix_order_new FROM medusa_user WHERE username = 'tom'")) {
			user.next();
			HashedTokenList list = TokenListHasher.hashedTokenListFromBytes(user.getBytes(1));
			// tokensPerList is 5, and every token has the configured value, so index 4, the last
			// one, checks out.
			assertEquals(5, list.getNumberOfTokens());
			assertTrue(list.checkToken(4, "4T6Z", new SHA256PasswordHash(), false));
			assertFalse(list.checkToken(0, "AAAA", new SHA256PasswordHash(), false));
			// The pending next list is dropped and the order flag is reset to 0.
			assertNull(user.getBytes(2));
			assertEquals(0, user.getInt(3));
		}
	}

	@Test
	void theOnlineActivationCleanUpDeletesOnlyActivationTokensPastTheKeepTime() throws Exception {
		assertEquals(200, server.startTask("Online Activation Tokens"));
		// Only stale is awaited; the two other rows are counted after it is gone.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM token WHERE serial_id = 'stale'") == 0);
		assertEquals(2, server.count("SELECT COUNT(*) FROM token WHERE serial_id IN ('fresh', 'device')"));
	}

	/** Reached on an address of this machine that isn't loopback, the servlet refuses to start a task. */
	@Test
	void startTaskServletRefusesACallerFromAnotherAddress() throws Exception {
		// Takes the first IPv4, non-loopback address of an interface that is up, so the request
		// reaches the server without using loopback.
		Optional<InetAddress> address = NetworkInterface.networkInterfaces().filter(ServiceContainerTasksTest::isUp)
				.flatMap(NetworkInterface::inetAddresses).filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst();
		// Skips rather than fails on a machine with only loopback.
		Assumptions.assumeTrue(address.isPresent(), "this machine has no address besides loopback");
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url(
				"/service-container/startTask?task=Secrets").replace("127.0.0.1", address.get().getHostAddress()))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(403, response.statusCode());
	}

	/**
	 * Any exception counts as down, so the stream filter never has to handle a checked exception.
	 */
	private static boolean isUp(NetworkInterface networkInterface) {
		try {
			return networkInterface.isUp() && !networkInterface.isLoopback();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Fails unless the directory holds exactly one file, listing what it found in the failure
	 * message.
	 */
	private static Path single(Path directory) throws Exception {
		try (Stream<Path> files = Files.list(directory)) {
			List<Path> rendered = files.toList();
			assertEquals(1, rendered.size(), rendered.toString());
			return rendered.get(0);
		}
	}

	/**
	 * A self-signed EC certificate, with the same name as issuer and subject, valid from now for
	 * 3_600_000 ms, which is one hour.
	 */
	private static X509CertificateHolder certificate(String commonName, long serial) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name("CN=" + commonName);
		Date now = new Date();
		return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial), now, new Date(now.getTime() + 3_600_000), name,
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()));
	}

	private static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Positional placeholders: %1$s is the id and display name, %2$s is the TBS flag, and %3$s is
	 * the task package prefix. Both mappings copy subject and serial into the context properties
	 * stored by certs.
	 */
	private static String extractor(String id, boolean tbs) {
		return """
				  - id: %1$s
				    displayName: %1$s
				    type: %3$sCertificateDataExtractorTask
				    properties:
				      isTbsData: "%2$s"
				      credentialPersister: {ref: certs}
				      credentialIterator: {ref: certs}
				      mapping:
				        - pluginList:
				            - type: %3$sCertificateDataExtractorTaskMapping
				              properties: {certificateDataElement: subjectCn, contextProperty: cert_subject_cn}
				            - type: %3$sCertificateDataExtractorTaskMapping
				              properties: {certificateDataElement: serial, contextProperty: cert_serial}
				""".formatted(id, tbs, "com.taldezo.iam.servicecontainer.app.application.configuration.task.");
	}

	/**
	 * Both extractor entries come after database(jdbcUrl) and are still part of the same YAML
	 * list. In the text block, %3$s is the trail's parent directory and %6$s is
	 * TestServer.TOKEN_TABLES, with each line stripped and the lines joined by commas into inline
	 * map entries for the token persister. The secret store names cert_del_date as the other
	 * credential's delivery date, which is how bob's delivery gap is applied.
	 */
	private static String config(String jdbcUrl) {
		String t = "com.taldezo.iam.servicecontainer.app.application.configuration.task.";
		String db = "com.taldezo.iam.core.misc.impl.persistency.db.";
		return server("""
				      serviceContainerSharedSecret: sc-secret
				      acceptedSsoTicketRepository:
				        type: com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig
				""", "scheduler")
				+ scheduler("import-user-trail", "extract-certificates", "extract-tbs-certificates", "secrets", "certificate-letters",
						"fixed-tans", "online-activation-tokens")
				+ schedule("Import User Trail", "import-task")
				+ schedule("Extract Certificates", "extract-task")
				+ schedule("Extract TBS Certificates", "extract-tbs-task")
				+ schedule("Secrets", "secrets-task")
				+ schedule("Certificate Letters", "letters-task")
				+ schedule("Fixed TANs", "fixed-tan-task")
				+ schedule("Online Activation Tokens", "online-activation-task")
				+ """
				  - id: import-task
				    displayName: User Trail Log Import
				    type: %1$susertrail.UserTrailLogImportTaskConfig
				    properties:
				      importDirectory: %3$s
				      deleteFilesAfterImport: "true"
				      databaseRepository:
				        type: com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig
				        properties: {sqlDataSource: {ref: database}}
				  - id: letters-task
				    displayName: Certificate Letter Task
				    type: %1$sCredentialReportTask
				    properties:
				      credentialPersister: {ref: certs}
				      credentialIterator: {ref: certs}
				      reportRenderer: {type: com.taldezo.iam.core.misc.util.report.TextReportRenderer}
				      languageAttributeName: language
				      outputDirectory: %4$s
				      fileNamePrefix: cert-letter-
				      fileNameSuffix: .txt
				  - id: certs
				    displayName: Certificates
				    type: %2$sDatabaseCredentialPersister
				    properties:
				      sqlDataSource: {ref: database}
				      credentialTableName: medusa_user
				      colUserName: username
				      colStringCredentialData: cert_x509_data
				      colCredentialOrderedFlag: cert_order_new
				      colCredentialDeliveryDate: cert_del_date
				      contextDataItems:
				        - pluginList:
				            - type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
				              properties:
				                contextDataName:
				                  type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				                  properties: {contextDataName: cert_subject_cn}
				            - type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
				              properties:
				                contextDataName:
				                  type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				                  properties: {contextDataName: cert_serial}
				  - id: secrets-task
				    displayName: Credential Secret Batch
				    type: %1$sCredentialSecretBatchTask
				    properties:
				      deliverySecurityGapDays: "3"
				      credentialPersister: {ref: secrets-store}
				      credentialIterator: {ref: secrets-store}
				      credentialSecretGenerator:
				        type: com.taldezo.iam.core.misc.renderer.CredentialSecretGenerator
				        properties:
				          outputDirectoryPath: %5$s
				          fileNamePrefix: secret-
				          passwordRenderer:
				            type: com.taldezo.iam.core.misc.util.password.generator.TextFilePasswordRenderer
				            properties: {template: "${password}"}
				          hashFunctionPlugin:
				            type: com.taldezo.iam.core.misc.util.password.hash.PasswordHashConfiguration
				            properties:
				              passwordHash: {ref: sha256}
				              encoder: {type: com.taldezo.iam.core.misc.util.password.hash.HexPasswordHashEncoder}
				  - id: secrets-store
				    displayName: Secret Store
				    type: %2$sDatabaseCredentialPersister
				    properties: {sqlDataSource: {ref: database}, credentialTableName: medusa_user, colUserName: username,
				      colStringCredentialData: secret, colCredentialOrderedFlag: secret_order_new, colCredentialGenerationDate: secret_gen_date,
				      colCredentialDeliveryDate: secret_del_date, colOtherCredentialsDeliveryTimestamps: cert_del_date}
				  - id: fixed-tan-task
				    displayName: Fixed TAN Generator
				    type: %1$sFixedTanGeneratorTask
				    properties:
				      tokensPerList: "5"
				      targetUsername: tom
				      targetTokenValue: 4T6Z
				      hashFunctionPlugin: {ref: sha256}
				      tokenListPersister:
				        type: %2$sDatabaseTokenListPersister
				        properties: {sqlDataSource: {ref: database}, tokenListTableName: medusa_user, colUserName: username,
				          colTokenList: matrix_current_list, colNewTokenList: matrix_next_list, colNewListOrdered: matrix_order_new,
				          colGenerationTimeStamp: matrix_gen_date, colDeliveryTimeStamp: matrix_del_date, colListActive: matrix_active}
				  - id: sha256
				    displayName: SHA-256
				    type: com.taldezo.iam.core.misc.util.password.hash.SHA256PasswordHash
				  - id: online-activation-task
				    displayName: Online Activation Token Clean-up
				    type: %1$stoken.TokenTaskConfig
				    properties:
				      strategy:
				        type: %1$stoken.VascoCrontoOnlineActivationTokenCleanUpStrategyConfig
				        properties:
				          secondsToKeepOnlineActivationToken: "3600"
				          tokenDataProvider:
				            type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
				            properties:
				              tokenPersister:
				                type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
				                properties: {sqlDataSource: {ref: database}, %6$s}
				""".formatted(t, db, trail.getParent(), certLetters, secrets,
						TestServer.TOKEN_TABLES.lines().map(String::strip).collect(Collectors.joining(", "))) + database(jdbcUrl)
				+ extractor("extract-task", false) + extractor("extract-tbs-task", true);
	}
}
