/*
 * Runs one test per Loginapp job against a single test server. config() builds its configuration
 * and first starts the outside hosts the factors contact: a RADIUS server, a Kerberos KDC, and a
 * signing CA with its trust store. start() stores alice and carol, writes alice's OATH credential
 * directly into the database, then licenses the features the jobs use. Most tests drive a flow
 * through the public authentication REST API with a Browser: access an application and get 401,
 * answer each step, then read the session at "/". The others call the one-shot endpoint and the
 * gateway-facing one-shot servlet with requests built by hand. The helpers build every credential
 * the server checks: a SPNEGO token, a device JWK and ES256 JWS, X.509 certificates as PEM
 * cookies, HTTP signatures, and HOTP values.
 */
package com.taldezo.iam.authentication;

import static com.taldezo.iam.testsupport.TestServer.basic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpCredentialGenerator;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.Devices;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tinyradius.util.RadiusServer;

/**
 * Loginapp jobs through its own REST applications and servlets, started as LoginappTest starts it,
 * from the Loginapp section of the example configuration extended by the target applications the
 * jobs need. Each test enters past the licence check by the test's own activation.
 */
class LoginappJobsTest {

	/**
	 * The field is static and shared by the class. It also holds the KDC files and
	 * signing-trust.p12, whose paths go into the configuration.
	 */
	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * This field and the KDC, CA key and CA certificate fields below are set by
	 * startOutsideHosts() while config() runs during the server start, and are stopped or used by
	 * the tests afterwards.
	 */
	private static RadiusServer radiusServer;
	private static SimpleKdcServer kdc;
	/**
	 * The CA's private key signs the certificates that the HTTP signature test expects to be
	 * trusted.
	 */
	private static KeyPair signingCaKeys;
	private static X509Certificate signingCa;
	/**
	 * The secret is both stored as alice's credential in start() and fed to hotp(), so the two
	 * must stay equal or no computed OTP matches.
	 */
	private static final byte[] OATH_SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The user rows must exist before the credential update, and the licence is granted last.
	 */
	@BeforeAll
	static void start() throws Exception {
		// Because config() calls startOutsideHosts(), the RADIUS server, the KDC and the signing
		// CA exist once this line returns.
		server = TestServer.start(configRoot, "loginapp", LoginappJobsTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		// carol is used only by the policy test, which changes her password.
		server.storeUser("alice", "Alice-Secret-1");
		server.storeUser("carol", "Carol-Secret-1");
		// Plain JDBC on the server's own database, with its account; try-with-resources closes
		// both the statement and the connection.
		try (Connection connection = DriverManager.getConnection(server.jdbcUrl(), "airlock", "password");
				PreparedStatement statement = connection.prepareStatement("UPDATE medusa_user SET oathotp_data = ? WHERE username = 'alice'")) {
			// The credential data is built from OATH_SECRET under the password "oath-secret", the
			// same password that the OathOtpSettings in config() carry.
			statement.setString(1, OathOtpCredentialGenerator.constructCredData("oath-secret", OATH_SECRET).get());
			statement.executeUpdate();
		}
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(),
				"AirlockIAM", "OathOtp", "Digipass", "DeviceToken", "ClientCertificate");
	}

	/**
	 * The hosts the factors call: a RADIUS server that knows alice's OTP, a KDC with the Loginapp's
	 * service principal and alice, and the trust store of the CA that issues HTTP signature certificates.
	 */
	private static void startOutsideHosts() throws Exception {
		// The RADIUS server accepts 654321 for alice, which is the OTP the RADIUS test sends.
		radiusServer = TestServer.radius("alice", "654321");
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(Files.createDirectories(configRoot.resolve("kdc")).toFile());
		kdc.setKdcRealm("EXAMPLE.COM");
		// The KDC serves over TCP only, on a free port, so it cannot clash with other processes.
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(TestServer.freePort());
		kdc.init();
		kdc.start();
		// The service keytab becomes keytabFile of jobs-kerberos, and alice's keytab is used by
		// spnegoToken().
		kdc.createAndExportPrincipals(configRoot.resolve("kdc/service.keytab").toFile(), "HTTP/localhost");
		kdc.createAndExportPrincipals(configRoot.resolve("kdc/alice.keytab").toFile(), "alice");
		// This is a JVM-wide system property, so Kerberos in this JVM, spnegoToken()'s login
		// included, reads this krb5.conf from the KDC directory.
		System.setProperty("java.security.krb5.conf", configRoot.resolve("kdc/krb5.conf").toString());
		signingCaKeys = rsaKeys();
		signingCa = certificate("Jobs Signing CA", signingCaKeys, null, null);
		// load(null, null) creates an empty PKCS12 store, which then holds only the CA
		// certificate.
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca", signingCa);
		try (OutputStream out = Files.newOutputStream(configRoot.resolve("signing-trust.p12"))) {
			// The password changeit must equal trustStorePassword of jobs-legacy-signature.
			trustStore.store(out, "changeit".toCharArray());
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// The server stops before the hosts that its factors call.
		server.stop();
		radiusServer.stop();
		kdc.stop();
	}

	/** Login for a target application, location, session information and logout. */
	@Test
	void startsALoginForAnApplicationShowsTheSessionAndLogsOut() throws Exception {
		Browser browser = browser();
		// A valid absolute URL is accepted as the location.
		HttpResponse<String> interpreted = browser.post("/location/interpret", "{\"location\":\"https://portal.example/app/?x=1\"}");
		assertEquals(200, interpreted.statusCode(), interpreted.body());
		// Text that is not a URI is refused with 400, and the error points at "/location" in the
		// request.
		HttpResponse<String> invalid = browser.post("/location/interpret", "{\"location\":\"::not a uri\"}");
		assertEquals(400, invalid.statusCode(), invalid.body());
		assertTrue(invalid.body().contains("/location"), invalid.body());

		// The default application's flow starts with the username and password step.
		HttpResponse<String> access = browser.post("/applications/default/access", "{}");
		assertEquals(401, access.statusCode(), access.body());
		assertTrue(access.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), access.body());
		// Before authentication, reading the session is forbidden with 403.
		HttpResponse<String> anonymous = browser.send(browser.request("/"));
		assertEquals(403, anonymous.statusCode(), anonymous.body());

		HttpResponse<String> authenticated = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		HttpResponse<String> session = browser.send(browser.request("/"));
		assertEquals(200, session.statusCode(), session.body());
		assertTrue(session.body().contains("alice"), session.body());

		// A DELETE on "/" ends the session with 204, and the next read no longer shows alice.
		HttpResponse<String> logout = browser.send(browser.request("/").DELETE());
		assertEquals(204, logout.statusCode(), logout.body());
		HttpResponse<String> afterLogout = browser.send(browser.request("/"));
		assertFalse(afterLogout.body().contains("alice"), afterLogout.body());
		// The logout page is outside the REST base, so the request is built by hand; it redirects
		// to a location that contains /auth/logout.
		HttpResponse<String> logoutPage = browser.send(HttpRequest.newBuilder(URI.create(server.url("/auth/logout"))));
		assertEquals(302, logoutPage.statusCode(), logoutPage.body());
		assertTrue(logoutPage.headers().firstValue("Location").orElseThrow().contains("/auth/logout"), logoutPage.headers().toString());
	}

	/** A password that violates the login policy must be changed, and the new one is checked. */
	@Test
	void aPasswordThatViolatesThePolicyMustBeChanged() throws Exception {
		// The policy check lies outside the authentication base, so the request is built by hand
		// with the X-Same-Domain header and a JSON body. "short1" has 6 characters, below the
		// minRequiredLength 16 of jobs-policy.
		HttpResponse<String> policyCheck = browser().send(HttpRequest.newBuilder(URI.create(server.url("/auth/rest/public/password/policy/check")))
				.header("X-Same-Domain", "1").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"password\":\"short1\"}")));
		assertEquals(400, policyCheck.statusCode(), policyCheck.body());
		assertTrue(policyCheck.body().contains("PASSWORD_POLICY_VIOLATED"), policyCheck.body());

		Browser browser = browser();
		assertEquals(401, browser.post("/applications/renew/access", "{}").statusCode());
		// "Carol-Secret-1" has 14 characters, below 16, so the login policy check of
		// jobs-renew-password sends the flow to the mandatory change.
		HttpResponse<String> checked = browser.post("/password/check", "{\"username\":\"carol\",\"password\":\"Carol-Secret-1\"}");
		assertEquals(200, checked.statusCode(), checked.body());
		assertTrue(checked.body().contains("MANDATORY_PASSWORD_CHANGE"), checked.body());

		// The change step uses the same policy, so "short1" is refused.
		HttpResponse<String> tooShort = browser.post("/password/change", "{\"oldPassword\":\"Carol-Secret-1\",\"newPassword\":\"short1\"}");
		assertEquals(400, tooShort.statusCode(), tooShort.body());
		assertTrue(tooShort.body().contains("PASSWORD_POLICY_VIOLATED"), tooShort.body());
		// "Carol-Longer-Secret-2" has 21 characters and passes, and the change ends the flow.
		HttpResponse<String> changed = browser.post("/password/change",
				"{\"oldPassword\":\"Carol-Secret-1\",\"newPassword\":\"Carol-Longer-Secret-2\"}");
		assertEquals(200, changed.statusCode(), changed.body());
		assertFalse(changed.body().contains("nextAuthStep"), changed.body());
		// A fresh browser checks the new password against what is now stored.
		HttpResponse<String> withNewPassword = browser().post("/password/check",
				"{\"username\":\"carol\",\"password\":\"Carol-Longer-Secret-2\"}");
		assertEquals(200, withNewPassword.statusCode(), withNewPassword.body());
	}

	/** The user is identified first, then gives the password alone. */
	@Test
	void identifiesTheUserFirstThenChecksThePassword() throws Exception {
		Browser browser = browser();
		HttpResponse<String> access = browser.post("/applications/identify/access", "{}");
		assertEquals(401, access.statusCode(), access.body());
		assertTrue(access.body().contains("\"nextAuthStep\":\"USERNAME_REQUIRED\""), access.body());
		// An empty username is refused with 400 and does not identify anyone.
		HttpResponse<String> empty = browser.post("/user/identify", "{\"username\":\"\"}");
		assertEquals(400, empty.statusCode(), empty.body());

		// Once alice is identified, the next step needs only her password, sent without a
		// username.
		HttpResponse<String> identified = browser.post("/user/identify", "{\"username\":\"alice\"}");
		assertEquals(200, identified.statusCode(), identified.body());
		assertTrue(identified.body().contains("PASSWORD_ONLY_REQUIRED"), identified.body());
		HttpResponse<String> authenticated = browser.post("/password-only/check", "{\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(browser.send(browser.request("/")).body().contains("alice"));
	}

	/** A message acknowledgement step, and the flow aborted. */
	@Test
	void acknowledgesAMessageAndAbortsAFlow() throws Exception {
		Browser browser = browser();
		assertEquals(401, browser.post("/applications/message/access", "{}").statusCode());
		// Acknowledging before the flow reaches the message step is refused with 400.
		HttpResponse<String> outOfOrder = browser.post("/message/acknowledge", "");
		assertEquals(400, outOfOrder.statusCode(), outOfOrder.body());
		HttpResponse<String> checked = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		// The message step comes after the password and shows the messageId jobs.welcome from
		// jobs-acknowledge.
		assertTrue(checked.body().contains("\"nextAuthStep\":\"MESSAGE_ACKNOWLEDGMENT_REQUIRED\""), checked.body());
		assertTrue(checked.body().contains("jobs.welcome"), checked.body());
		HttpResponse<String> acknowledged = browser.post("/message/acknowledge", "");
		assertEquals(200, acknowledged.statusCode(), acknowledged.body());
		assertFalse(acknowledged.body().contains("nextAuthStep"), acknowledged.body());

		Browser other = browser();
		assertEquals(401, other.post("/applications/message/access", "{}").statusCode());
		other.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		// A DELETE on /flow aborts the flow in a second session with 204.
		assertEquals(204, other.send(other.request("/flow").DELETE()).statusCode());
		// Once the flow is aborted, the acknowledgement is refused and no session shows alice.
		HttpResponse<String> afterAbort = other.post("/message/acknowledge", "");
		assertEquals(400, afterAbort.statusCode(), afterAbort.body());
		assertFalse(other.send(other.request("/")).body().contains("alice"));
	}

	/** An OTP checked by a RADIUS server after the user is identified; a wrong one ends the flow. */
	@Test
	void logsInWithAnOtpCheckedByTheRadiusServer() throws Exception {
		Browser browser = browser();
		assertEquals(401, browser.post("/applications/radius/access", "{}").statusCode());
		HttpResponse<String> identified = browser.post("/user/identify", "{\"username\":\"alice\"}");
		// After identification, the RADIUS step asks for an OTP.
		assertTrue(identified.body().contains("\"nextAuthStep\":\"OTP_REQUIRED\""), identified.body());
		// 654321 is the OTP that the RADIUS server accepts for alice.
		HttpResponse<String> authenticated = browser.post("/otp/check", "{\"otp\":\"654321\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(browser.send(browser.request("/")).body().contains("alice"));

		Browser other = browser();
		other.post("/applications/radius/access", "{}");
		other.post("/user/identify", "{\"username\":\"alice\"}");
		// Any other OTP ends the flow with 403 and OTP_WRONG.
		HttpResponse<String> wrong = other.post("/otp/check", "{\"otp\":\"000000\"}");
		assertEquals(403, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("OTP_WRONG"), wrong.body());
	}

	/** An OATH HOTP of the user's stored secret; an OTP that is used again is refused. */
	@Test
	void logsInWithAnOathOtp() throws Exception {
		Browser browser = browser();
		assertEquals(401, browser.post("/applications/oath/access", "{}").statusCode());
		HttpResponse<String> identified = browser.post("/user/identify", "{\"username\":\"alice\"}");
		assertTrue(identified.body().contains("\"nextAuthStep\":\"OATH_OTP_REQUIRED\""), identified.body());
		// hotp(1) is the code for counter 1 of OATH_SECRET.
		HttpResponse<String> authenticated = browser.post("/oath/otp/check", "{\"otp\":\"" + hotp(1) + "\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(browser.send(browser.request("/")).body().contains("alice"));

		Browser other = browser();
		other.post("/applications/oath/access", "{}");
		other.post("/user/identify", "{\"username\":\"alice\"}");
		// The same code sent again in a new flow is refused with 403 and OATH_OTP_WRONG.
		HttpResponse<String> reused = other.post("/oath/otp/check", "{\"otp\":\"" + hotp(1) + "\"}");
		assertEquals(403, reused.statusCode(), reused.body());
		assertTrue(reused.body().contains("OATH_OTP_WRONG"), reused.body());
	}

	/**
	 * The Vasco OTP step on a user without a Vasco token ends with NO_VALID_TOKEN. The native
	 * Vasco library is a stand-in, so checking an OTP of a real token cannot succeed.
	 */
	@Test
	void theVascoOtpStepRefusesAUserWithoutAToken() throws Exception {
		Browser browser = browser();
		assertEquals(401, browser.post("/applications/vasco/access", "{}").statusCode());
		// alice has no token in jobs-tokens, so the step refuses her right after identification,
		// with 403 and NO_VALID_TOKEN.
		HttpResponse<String> identified = browser.post("/user/identify", "{\"username\":\"alice\"}");
		assertEquals(403, identified.statusCode(), identified.body());
		assertTrue(identified.body().contains("NO_VALID_TOKEN"), identified.body());
	}

	/**
	 * A SPNEGO ticket of a user from the KDC logs in; a client without Kerberos falls back to
	 * the password, and a ticket that is not one ends the flow.
	 */
	@Test
	void logsInWithAKerberosTicketOrFallsBackToThePassword() throws Exception {
		Browser browser = browser();
		// Without an Authorization header, the Kerberos step answers 401 with the Negotiate
		// challenge.
		HttpResponse<String> challenge = browser.post("/applications/kerberos/access", "{}");
		assertEquals(401, challenge.statusCode(), challenge.body());
		assertEquals("Negotiate", challenge.headers().firstValue("WWW-Authenticate").orElseThrow());
		// The ticket is sent on the access call itself, since the Kerberos step is the flow's
		// first step.
		HttpResponse<String> authenticated = browser.send(browser.request("/applications/kerberos/access")
				.header("Content-Type", "application/json").header("Authorization", "Negotiate " + spnegoToken())
				.POST(HttpRequest.BodyPublishers.ofString("{}")));
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(browser.send(browser.request("/")).body().contains("alice"));

		Browser withoutKerberos = browser();
		withoutKerberos.post("/applications/kerberos/access", "{}");
		// not-possible ends Kerberos with KERBEROS_AUTHENTICATION_NOT_POSSIBLE, which
		// onFailureGotos maps to the step id fallback, the password step. That password step is
		// skipped when Kerberos has already identified the user.
		HttpResponse<String> fallback = withoutKerberos.post("/kerberos/not-possible", "");
		assertTrue(fallback.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), fallback.body());
		HttpResponse<String> withPassword = withoutKerberos.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, withPassword.statusCode(), withPassword.body());

		Browser forged = browser();
		// A Base64 text that is not a ticket fails verification with
		// KERBEROS_TICKET_VERIFICATION_FAILED.
		HttpResponse<String> refused = forged.send(forged.request("/applications/kerberos/access").header("Content-Type", "application/json")
				.header("Authorization", "Negotiate " + Base64.getEncoder().encodeToString("no ticket".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("{}")));
		assertTrue(refused.body().contains("KERBEROS_TICKET_VERIFICATION_FAILED"), refused.body());
	}

	/** The SPNEGO token that alice's client sends to HTTP/localhost, with her key from the KDC's keytab. */
	private static String spnegoToken() throws Exception {
		// The options log in as alice from her keytab without prompting, so no callback handler is
		// needed.
		Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", configRoot.resolve("kdc/alice.keytab").toString(),
				"principal", "alice@EXAMPLE.COM", "doNotPrompt", "true");
		// The inline configuration returns the Kerberos login module for any entry name, so the
		// empty name works.
		LoginContext login = new LoginContext("", new Subject(), null, new javax.security.auth.login.Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
			}
		});
		// The login obtains alice's credentials from the KDC named in krb5.conf.
		login.login();
		// Subject.callAs runs the context creation with alice's credentials from the login
		// subject.
		return Subject.callAs(login.getSubject(), () -> {
			GSSManager manager = GSSManager.getInstance();
			// The host-based name HTTP@localhost maps to the principal HTTP/localhost in the
			// service keytab, and the OID selects the SPNEGO mechanism.
			GSSContext context = manager.createContext(manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
					new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
			// Without mutual authentication, the first token from initSecContext is the complete
			// one the header needs; it is sent with the standard Base64 alphabet.
			context.requestMutualAuth(false);
			return Base64.getEncoder().encodeToString(context.initSecContext(new byte[0], 0, 0));
		});
	}

	/**
	 * A device key registered by the user through the protected self-service (basic auth) logs
	 * in by signing the challenge; a signature over another challenge is refused. In a flow, the
	 * registration step refuses a key that is not an EC key and takes an EC key.
	 */
	@Test
	void logsInWithARegisteredDeviceTokenAndRegistersOneInAFlow() throws Exception {
		KeyPair device = Devices.ecKeyPair();
		// The protected self-service takes basic auth, so no flow is needed to register the key;
		// the public key goes in a JWK built by jwk().
		HttpResponse<String> registered = browser().send(HttpRequest.newBuilder(URI.create(server.url("/auth/rest/protected/my/tokens/device-tokens")))
				.header("X-Same-Domain", "1").header("Content-Type", "application/json").header("Authorization", basic("alice:Alice-Secret-1"))
				.POST(HttpRequest.BodyPublishers.ofString(
						"{\"data\":{\"type\":\"my.token.device-token.add\",\"attributes\":{\"publicJwk\":" + jwk(device) + "}}}")));
		assertEquals(200, registered.statusCode(), registered.body());
		// The id that the registration returns names the key in the challenge path.
		String deviceTokenId = JSON.readTree(registered.body()).path("data").path("id").asText();

		Browser browser = browser();
		assertEquals(401, browser.post("/applications/device/access", "{}").statusCode());
		HttpResponse<String> challenge = browser.post("/device-token/" + deviceTokenId + "/challenge/retrieve", "");
		assertEquals(200, challenge.statusCode(), challenge.body());
		// The challenge sits at data.attributes.challenge and is signed as a claim by
		// signedChallenge().
		String challengeValue = JSON.readTree(challenge.body()).path("data").path("attributes").path("challenge").asText();
		HttpResponse<String> authenticated = browser.post("/device-token/check", "{\"jwt\":\"" + signedChallenge(device, challengeValue) + "\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(browser.send(browser.request("/")).body().contains("alice"));

		Browser other = browser();
		other.post("/applications/device/access", "{}");
		other.post("/device-token/" + deviceTokenId + "/challenge/retrieve", "");
		// The second flow gets a new challenge but is sent the signature over the first one, so
		// verification fails with 403.
		HttpResponse<String> refused = other.post("/device-token/check", "{\"jwt\":\"" + signedChallenge(device, challengeValue) + "\"}");
		assertEquals(403, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("DEVICE_TOKEN_VERIFICATION_FAILED"), refused.body());

		Browser registering = browser();
		registering.post("/applications/device-registration/access", "{}");
		HttpResponse<String> checked = registering.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertTrue(checked.body().contains("\"nextAuthStep\":\"DEVICE_TOKEN_REGISTRATION_REQUIRED\""), checked.body());
		// An RSA key is refused with 400 before any key content matters, and the EC key of the
		// device is then accepted.
		HttpResponse<String> notEc = registering.post("/device-token/registration/start", "{\"publicJwk\":{\"kty\":\"RSA\",\"n\":\"AQAB\",\"e\":\"AQAB\"}}");
		assertEquals(400, notEc.statusCode(), notEc.body());
		HttpResponse<String> started = registering.post("/device-token/registration/start", "{\"publicJwk\":" + jwk(device) + "}");
		assertEquals(200, started.statusCode(), started.body());
	}

	/**
	 * Builds a P-256 public JWK whose x and y are the coordinates from Devices.coordinate(), each
	 * URL-safe Base64 without padding.
	 */
	private static String jwk(KeyPair device) {
		ECPoint point = ((ECPublicKey) device.getPublic()).getW();
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"" + encoder.encodeToString(Devices.coordinate(point.getAffineX())) + "\",\"y\":\""
				+ encoder.encodeToString(Devices.coordinate(point.getAffineY())) + "\"}";
	}

	/** A compact ES256 JWS of the challenge claim, signed with the device's private key. */
	private static String signedChallenge(KeyPair device, String challenge) throws Exception {
		// The header carries only alg, and the payload carries only the challenge claim.
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String content = encoder.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ encoder.encodeToString(("{\"challenge\":\"" + challenge + "\"}").getBytes(StandardCharsets.UTF_8));
		// The P1363 format gives the raw r and s values, 64 bytes for P-256, which a JWS carries,
		// instead of the DER form of SHA256withECDSA.
		Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
		signature.initSign(device.getPrivate());
		// The signed input is the ASCII of header, dot, payload.
		signature.update(content.getBytes(StandardCharsets.US_ASCII));
		return content + "." + encoder.encodeToString(signature.sign());
	}

	/** One-shot access with HTTP basic auth, without a session; a wrong password gets the basic auth challenge. */
	@Test
	void grantsOneShotAccessWithBasicAuth() throws Exception {
		Browser browser = browser();
		// Without credentials, the one-shot application answers 401 with a Basic challenge.
		HttpResponse<String> challenge = browser.send(browser.request("/one-shot/applications/oneshot"));
		assertEquals(401, challenge.statusCode(), challenge.body());
		assertTrue(challenge.headers().firstValue("WWW-Authenticate").orElseThrow().startsWith("Basic"), challenge.headers().toString());
		// A wrong password gets 401 again, while the right one gets 200 without opening a flow.
		HttpResponse<String> wrong = browser.send(browser.request("/one-shot/applications/oneshot").header("Authorization", basic("alice:wrong")));
		assertEquals(401, wrong.statusCode(), wrong.body());
		HttpResponse<String> granted = browser.send(browser.request("/one-shot/applications/oneshot").header("Authorization", basic("alice:Alice-Secret-1")));
		assertEquals(200, granted.statusCode(), granted.body());
	}

	/**
	 * The legacy one-shot servlet as the gateway calls it, the target application chosen by
	 * the URL in its environment cookies: basic auth, and the client certificate the gateway
	 * forwards in a cookie. A wrong password and a certificate of an unknown user are refused.
	 */
	@Test
	void theLegacyOneShotServletAuthenticatesWithBasicAuthAndAForwardedClientCertificate() throws Exception {
		HttpResponse<String> basic = legacyOneShot("/basic/x", "", basic("alice:Alice-Secret-1"));
		assertEquals(200, basic.statusCode(), basic.body());
		// A successful one-shot sets the AL_CONTROL cookie.
		assertTrue(basic.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("AL_CONTROL=")),
				basic.headers().toString());
		HttpResponse<String> wrongPassword = legacyOneShot("/basic/x", "", basic("alice:wrong"));
		assertEquals(401, wrongPassword.statusCode(), wrongPassword.body());

		// The certificate's CN is alice, and CertificateAuthenticator looks the user up by cn. A
		// certificate for mallory names no stored user, so it gets no 200.
		HttpResponse<String> certified = legacyOneShot("/certificate/x", clientCertificateCookie(certificate("alice", rsaKeys(), null, null)), null);
		assertEquals(200, certified.statusCode(), certified.body());
		X509Certificate unknown = certificate("mallory", rsaKeys(), null, null);
		assertFalse(legacyOneShot("/certificate/x", clientCertificateCookie(unknown), null).statusCode() == 200);
	}

	/**
	 * The legacy one-shot servlet with an HTTP signature over the request target and a header,
	 * made with the key of the forwarded client certificate, which a trusted CA issued. A header
	 * changed after signing and a certificate of another issuer are refused.
	 */
	@Test
	void theLegacyOneShotServletAcceptsAnHttpSignatureOfATrustedCertificate() throws Exception {
		KeyPair keys = rsaKeys();
		X509Certificate trusted = certificate("alice", keys, signingCa, signingCaKeys.getPrivate());
		// The request id that is signed and the one sent agree, so the signature verifies and the
		// CA is in the trust store.
		HttpResponse<String> signed = signedOneShot(trusted, keys, "request-1", "request-1");
		assertEquals(200, signed.statusCode(), signed.body());
		// A header changed after signing breaks the signature.
		assertFalse(signedOneShot(trusted, keys, "request-1", "request-2").statusCode() == 200);
		// The same key in a self-signed certificate is refused, since its issuer is not in the
		// trust store.
		assertFalse(signedOneShot(certificate("alice", keys, null, null), keys, "request-1", "request-1").statusCode() == 200);
	}

	/**
	 * Signs the text built from the request target and the x-request-id header, in the order that
	 * the headers parameter lists them. AL_ENV_REQUEST_LINE carries the method and path for the
	 * request target, and TPP-Signature-Certificate is the header that the certificate loader
	 * reads.
	 */
	private static HttpResponse<String> signedOneShot(X509Certificate certificate, KeyPair keys, String signedRequestId,
			String sentRequestId) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(("(request-target): get /psd2/accounts\nx-request-id: " + signedRequestId).getBytes(StandardCharsets.UTF_8));
		HttpRequest.Builder request = gatewayRequest("/signature/x", clientCertificateCookie(certificate))
				.header("AL_ENV_REQUEST_LINE", "GET /psd2/accounts HTTP/1.1").header("X-Request-ID", sentRequestId)
				.header("TPP-Signature-Certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()))
				.header("Signature", "keyId=\"alice\",algorithm=\"rsa-sha256\",headers=\"(request-target) x-request-id\",signature=\""
						+ Base64.getEncoder().encodeToString(signature.sign()) + "\"");
		// A plain HttpClient sends the request, so it carries no cookies other than the ones
		// written here.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> legacyOneShot(String path, String cookies, String authorization) throws Exception {
		HttpRequest.Builder request = gatewayRequest(path, cookies);
		// A null authorization, as in the certificate case, sends no Authorization header.
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A request of the gateway to the one-shot servlet for the URL path given, with its environment cookies. */
	private static HttpRequest.Builder gatewayRequest(String path, String cookies) {
		// The target URL is assembled from the server name, port, HTTPS flag and path cookies. Any
		// extra cookies are appended directly, so they must begin with "; ", as
		// clientCertificateCookie() does.
		return HttpRequest.newBuilder(URI.create(server.url("/auth/oneshot")))
				.header("Cookie", "AL_ENV_SERVER_NAME=api.example; AL_ENV_SERVER_PORT=443; AL_ENV_HTTPS=on; AL_ENV_SERVER_REQUEST="
						+ URLEncoder.encode(path, StandardCharsets.UTF_8) + cookies);
	}

	/** The environment cookie in which the gateway forwards the client certificate. */
	private static String clientCertificateCookie(X509Certificate certificate) throws Exception {
		// The PEM text holds newlines, '+', '/' and '=', so it is URL-encoded to fit in a cookie
		// value.
		return "; AL_ENV_SSL_CLIENT_CERT=" + URLEncoder.encode(pem(certificate), StandardCharsets.UTF_8);
	}

	private static KeyPair rsaKeys() throws Exception {
		// Each call generates a new 2048-bit key pair, so two certificates share a key only when
		// the caller passes the same pair.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate of the common name and key given, signed by the issuer given (itself when null; then a CA). */
	private static X509Certificate certificate(String commonName, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey)
			throws Exception {
		// With a null issuer the certificate is self-signed, signed with its own key and marked as
		// a CA. Otherwise it takes the issuer's subject as issuer name, is signed with issuerKey,
		// and is marked as no CA.
		X500Name name = new X500Name("CN=" + commonName);
		Instant now = Instant.now();
		// The serial is the current epoch milliseconds, so certificates made in the same
		// millisecond share a serial. Validity runs from 60 seconds before to one hour after now.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer == null ? name : X500Name.getInstance(
				issuer.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minusSeconds(60)),
				Date.from(now.plusSeconds(3600)), name, keys.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer == null ? keys.getPrivate() : issuerKey)));
	}

	private static String pem(X509Certificate certificate) throws Exception {
		// The MIME encoder breaks the Base64 into lines of 64 characters separated by "\n".
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	/** RFC 4226: HMAC-SHA1 of the counter, dynamic truncation, 6 digits. */
	private static String hotp(long counter) throws Exception {
		// The counter becomes eight big-endian bytes; the truncated value is reduced mod 1,000,000
		// and padded to six digits, so 12345 gives "012345".
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(OATH_SECRET, "HmacSHA1"));
		return String.format("%06d", Devices.truncated(mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())) % 1_000_000);
	}

	private static Browser browser() {
		// Each call creates a new Browser at the public authentication REST path, so each one
		// starts its own flow.
		return new Browser(server.url("/auth/rest/public/authentication"));
	}

	/**
	 * The Loginapp section of the example configuration, on the test's database, with a target
	 * application for each job's flow, the one-shot applications of the flow-based endpoint and of
	 * the legacy servlet behind a gateway, and the REST settings for the policy check and the
	 * protected device token registration. The outside hosts start first, after
	 * the test server has kept the system properties, since the KDC's krb5.conf is one of them.
	 */
	private static String config(String jdbcUrl) {
		// config has no throws clause, so a checked exception from starting the hosts is wrapped
		// in an unchecked one.
		try {
			startOutsideHosts();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The first replace adds the flow applications and the one-shot application after
		// defaultApplication. The second adds the REST settings, the gateway settings and the
		// legacy one-shot configuration after stateRepository, and each replace changes nothing if
		// its exact text is absent.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				      defaultApplication:
				        ref: loginapp-default-application
				""", """
				      defaultApplication:
				        ref: loginapp-default-application
				      applications:
				        - pluginList:
				            - ref: jobs-renew-app
				            - ref: jobs-identify-app
				            - ref: jobs-message-app
				            - ref: jobs-radius-app
				            - ref: jobs-oath-app
				            - ref: jobs-vasco-app
				            - ref: jobs-kerberos-app
				            - ref: jobs-device-app
				            - ref: jobs-device-registration-app
				      oneShotApplications:
				        - pluginList:
				            - ref: jobs-oneshot-app
				""").replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", """
				      stateRepository:
				        ref: loginapp-state-repository
				      rest:
				        ref: jobs-rest
				      gatewaySettings:
				        type: com.taldezo.iam.login.application.configuration.gateway.LoginappGatewayConfig
				      oneShotAuthentication:
				        ref: jobs-legacy-oneshot
				""");
		// Only the bracketed plugin text is formatted, with %1$d as the RADIUS auth port, %2$s as
		// the service keytab and %3$s as the trust store. TOKEN_TABLES lies inside that text, so
		// any '%' in it would be read as a format specifier.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + application("renew", "jobs-renew-password", "jobs-renew-change")
				+ application("identify", "jobs-identify", "jobs-password-only")
				+ application("message", "loginapp-password-step", "jobs-acknowledge")
				+ application("radius", "jobs-identify", "jobs-radius") + application("oath", "jobs-identify", "jobs-oath")
				+ application("vasco", "jobs-identify", "jobs-vasco")
				+ application("kerberos", "jobs-kerberos", "jobs-kerberos-fallback") + application("device", "jobs-device-token")
				+ application("device-registration", "loginapp-password-step", "jobs-device-registration") + ("""
				  - id: jobs-device-token
				    displayName: Jobs Device Token
				    type: com.taldezo.iam.authentication.application.configuration.devicetoken.DeviceTokenAuthStepConfig
				    properties:
				      deviceTokenSettings:
				        ref: jobs-device-settings
				  - id: jobs-device-registration
				    displayName: Jobs Device Token Registration
				    type: com.taldezo.iam.flow.shared.application.configuration.step.devicetoken.DeviceTokenRegistrationStepConfig
				    properties:
				      deviceTokenSettings:
				        ref: jobs-device-settings
				  - id: jobs-device-settings
				    displayName: Jobs Device Token Settings
				    type: com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings
				    properties:
				      tokenDataProvider:
				        ref: jobs-token-data
				  - id: jobs-kerberos
				    displayName: Jobs Kerberos
				    type: com.taldezo.iam.authentication.application.configuration.kerberos.KerberosAuthStepConfig
				    properties:
				      keytabFile: %2$s
				      servicePrincipal: HTTP/localhost@EXAMPLE.COM
				      onFailureGotos:
				        - pluginMap:
				            KERBEROS_AUTHENTICATION_NOT_POSSIBLE: {ref: jobs-fallback-id}
				  - id: jobs-fallback-id
				    displayName: Jobs Fallback Step ID
				    type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig
				    properties:
				      id: fallback
				  - id: jobs-kerberos-fallback
				    displayName: Jobs Password Fallback
				    type: com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				      stepId:
				        ref: jobs-fallback-id
				      skipCondition:
				        type: com.taldezo.iam.flow.shared.application.configuration.condition.UserIdentifiedConditionConfig
				  - id: jobs-legacy-oneshot
				    displayName: Jobs Legacy One-Shot
				    type: com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotAuthenticationConfig
				    properties:
				      defaultTargetApplication:
				        ref: jobs-legacy-basic
				      targetApplications:
				        - pluginList:
				            - ref: jobs-legacy-certificate
				            - ref: jobs-legacy-signature
				  - id: jobs-legacy-basic
				    displayName: Jobs Legacy One-Shot Basic Auth
				    type: com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig
				    properties:
				      urlPattern: "https://api\\\\.example/basic/.*"
				      credentialExtractorFactory:
				        type: com.taldezo.iam.login.app.misc.oneshot.impl.BasicAuthCredentialExtractorFactory
				      authenticator:
				        type: com.taldezo.iam.core.misc.impl.authen.PasswordServicePasswordAuthenticator
				        properties:
				          passwordSettings:
				            type: com.taldezo.iam.core.misc.authen.PasswordSettings
				            properties:
				              passwordService:
				                ref: jobs-password-service
				          userPersister:
				            ref: loginapp-users
				      identityPropagator:
				        ref: jobs-header-propagator
				  - id: jobs-legacy-certificate
				    displayName: Jobs Legacy One-Shot Client Certificate
				    type: com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig
				    properties:
				      urlPattern: "https://api\\\\.example/certificate/.*"
				      credentialExtractorFactory:
				        type: com.taldezo.iam.login.app.misc.oneshot.impl.ClientCertificateExtractor
				      authenticator:
				        ref: jobs-certificate-authenticator
				      identityPropagator:
				        ref: jobs-header-propagator
				  - id: jobs-legacy-signature
				    displayName: Jobs Legacy One-Shot HTTP Signature
				    type: com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig
				    properties:
				      urlPattern: "https://api\\\\.example/signature/.*"
				      credentialExtractorFactory:
				        type: com.taldezo.iam.login.app.misc.oneshot.impl.HttpSignatureVerificationCredentialExtractorConfig
				        properties:
				          httpSignatureCertificateLoader:
				            type: com.taldezo.iam.login.app.misc.oneshot.impl.HttpSignatureX509CertificateHeaderLoaderConfig
				            properties:
				              headerName: TPP-Signature-Certificate
				          trustStorePath: %3$s
				          trustStorePassword: changeit
				      authenticator:
				        ref: jobs-certificate-authenticator
				      identityPropagator:
				        ref: jobs-header-propagator
				  - id: jobs-certificate-authenticator
				    displayName: Jobs Certificate Authenticator
				    type: com.taldezo.iam.core.misc.impl.authen.CertificateAuthenticator
				    properties:
				      userAttribute: cn
				      userPersister:
				        ref: loginapp-users
				  - id: jobs-header-propagator
				    displayName: Jobs Header Propagator
				    type: com.taldezo.iam.core.misc.impl.sso.HttpHeaderIdentityPropagator
				    properties:
				      headers:
				        - pluginList:
				            - ref: jobs-static-header
				  - id: jobs-static-header
				    displayName: Jobs Static Header
				    type: com.taldezo.iam.core.misc.impl.sso.StaticHeader
				    properties:
				      name: X-Jobs
				      value: one-shot
				  - id: jobs-oneshot-app
				    displayName: Jobs One-Shot Application
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.OneShotTargetApplicationConfig
				    properties:
				      applicationId: {type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig, properties: {applicationId: oneshot}}
				      authenticationFlow:
				        type: com.taldezo.iam.authentication.application.configuration.OneShotAuthenticationFlowConfig
				        properties:
				          steps:
				            - pluginList:
				                - ref: jobs-basic-auth
				  - id: jobs-basic-auth
				    displayName: Jobs Basic Auth
				    type: com.taldezo.iam.authentication.application.configuration.password.HttpBasicAuthenticationStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				  - id: jobs-radius
				    displayName: Jobs RADIUS OTP
				    type: com.taldezo.iam.flow.shared.application.configuration.radiusotp.RadiusOtpAuthStepConfig
				    properties:
				      radiusServers:
				        - pluginList:
				            - ref: jobs-radius-server
				  - id: jobs-radius-server
				    displayName: Jobs RADIUS Server
				    type: com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings
				    properties:
				      host: 127.0.0.1
				      port: "%1$d"
				      sharedSecret: radius-secret
				      enforceMessageAuthenticator: "false"
				  - id: jobs-oath
				    displayName: Jobs OATH OTP
				    type: com.taldezo.iam.flow.shared.application.configuration.oath.OathOtpAuthStepConfig
				    properties:
				      oathOtpSettings:
				        type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings
				        properties:
				          password: oath-secret
				          tokenType: {type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.HotpChallengeHandler}
				          credentialPersister:
				            type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseCredentialPersister
				            properties: {sqlDataSource: {ref: h2-database}, credentialTableName: medusa_user, colUserName: username,
				              colStringCredentialData: oathotp_data, colCredentialSerial: oathotp_serial}
				  - id: jobs-vasco
				    displayName: Jobs Vasco OTP
				    type: com.taldezo.iam.authentication.application.configuration.vasco.VascoOtpAuthStepConfig
				    properties:
				      vascoHandler: {type: com.taldezo.iam.core.misc.util.vasco.NativeVascoHandler}
				      tokenDataProvider:
				        ref: jobs-token-data
				  - id: jobs-token-data
				    displayName: Jobs Token Data
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
				    properties:
				      tokenPersister:
				        ref: jobs-tokens
				  - id: jobs-tokens
				    displayName: Jobs Tokens
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
				    properties:
				      sqlDataSource:
				        ref: h2-database
				""" + TestServer.TOKEN_TABLES + """
				  - id: jobs-policy
				    displayName: Jobs Password Policy
				    type: com.taldezo.iam.core.misc.impl.authen.SimplePasswordPolicy
				    properties:
				      minRequiredLength: 16
				  - id: jobs-renew-password
				    displayName: Jobs Password Step with Policy
				    type: com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				      policyToCheckOnLogin:
				        ref: jobs-policy
				  - id: jobs-renew-change
				    displayName: Jobs Mandatory Password Change
				    type: com.taldezo.iam.authentication.application.configuration.password.MandatoryPasswordChangeStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				      passwordPolicy:
				        ref: jobs-policy
				  - id: jobs-identify
				    displayName: Jobs User Identification
				    type: com.taldezo.iam.flow.shared.application.configuration.identification.UserIdentifyingStepConfig
				  - id: jobs-password-only
				    displayName: Jobs Password Only
				    type: com.taldezo.iam.authentication.application.configuration.password.PasswordAuthenticationStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				  - id: jobs-acknowledge
				    displayName: Jobs Acknowledge Message
				    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
				    properties:
				      messageId: jobs.welcome
				  - id: jobs-rest
				    displayName: Jobs REST Settings
				    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
				    properties:
				      userSelfServiceSettings:
				        ref: jobs-self-service
				      requestAuthentication:
				        type: com.taldezo.iam.common.application.configuration.credential.BasicAuthRequestAuthenticationConfig
				        properties:
				          passwordRepository:
				            ref: loginapp-passwords
				      userTokenSettings:
				        type: com.taldezo.iam.login.rest.application.configuration.UserTokenConfig
				        properties:
				          deviceRegistrationSettings:
				            ref: jobs-device-settings
				  - id: jobs-self-service
				    displayName: Jobs User Self-Service
				    type: com.taldezo.iam.login.rest.application.configuration.UserSelfServiceConfig
				    properties:
				      enablePasswordPolicyCheck: true
				      passwordSettings:
				        ref: jobs-password-settings
				  - id: jobs-password-settings
				    displayName: Jobs Password Settings
				    type: com.taldezo.iam.core.misc.authen.PasswordSettings
				    properties:
				      passwordService:
				        ref: jobs-password-service
				      passwordPolicy:
				        ref: jobs-policy
				  - id: jobs-password-service
				    displayName: Jobs Password Service
				    type: com.taldezo.iam.core.misc.impl.authen.PersisterPasswordService
				    properties:
				      userStore:
				        ref: loginapp-user-store
				      hashFunction:
				        ref: loginapp-password-hash
				""").formatted(radiusServer.getAuthPort(), configRoot.resolve("kdc/service.keytab"), configRoot.resolve("signing-trust.p12"));
	}

	/**
	 * The application with id x becomes jobs-x-app, with application id x, the name used in
	 * /applications/x/access. Its steps are appended as refs in the given order, indented under
	 * pluginList, and an empty step list leaves that list empty.
	 */
	private static String application(String id, String... steps) {
		return """
				  - id: jobs-%1$s-app
				    displayName: Jobs Application %1$s
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: jobs-%1$s-id
				      authenticationFlow:
				        ref: jobs-%1$s-flow
				  - id: jobs-%1$s-id
				    displayName: Jobs Application ID %1$s
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: %1$s
				  - id: jobs-%1$s-flow
				    displayName: Jobs Flow %1$s
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				""".formatted(id) + Arrays.stream(steps).map("            - ref: %s\n"::formatted).collect(Collectors.joining());
	}
}
