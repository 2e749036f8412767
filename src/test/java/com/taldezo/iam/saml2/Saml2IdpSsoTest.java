/*
 * Starts the Loginapp once for the class as a SAML 2.0 IdP and plays both the SP and the browser
 * against it. start() writes two new keystores, IdP and SP metadata and their extended
 * configurations into instances/test/saml2 under the temporary root, then starts the server with
 * config(), which splices the SAML plugins into the example Loginapp section. The tests write SAML
 * messages as text and send them by HTTP-Redirect (redirectBinding, then encode), and read the
 * answers with regexes, inflated and htmlDecoded. logIn runs alice's full SP-initiated login and
 * is shared by the SSO, logout and artifact tests. moduleUrl, acsUrl and spSloUrl are set in
 * start(), and every helper that builds a URL depends on them.
 */
package com.taldezo.iam.saml2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SAML 2.0 IdP of the Loginapp, started as LoginappTest starts it, with a flow IdP and one
 * remote SP (metadata of the test) added to the Loginapp section of the example configuration,
 * and called as an SP and a browser call it. The test enters past the licence check by its own
 * activation of the module's configuration.
 */
class Saml2IdpSsoTest {

	/**
	 * The IdP and SP entity ids are written into both the metadata files and the messages, so
	 * every use must match.
	 */
	private static final String IDP = "test-idp";
	private static final String SP = "test-sp";
	private static final String POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	private static final String ARTIFACT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
	/**
	 * Status code that the logout response built here carries and that the IdP's answers are
	 * checked for.
	 */
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	@TempDir
	static Path configRoot;

	/**
	 * Shared by all tests; start() fills these fields and stop() stops the server.
	 */
	private static TestServer server;
	private static String moduleUrl;
	private static String acsUrl;
	private static String spSloUrl;

	@BeforeAll
	static void start() throws Exception {
		// The server listens on this port. moduleUrl, the IdP metadata and the host and port in
		// config() are all built from it, so they agree.
		int port = TestServer.freePort();
		moduleUrl = "http://127.0.0.1:" + port + "/auth";
		// A second free port used only inside the SP's URLs. Nothing is started on it; the tests
		// never follow redirects to it and only read them from Location headers.
		acsUrl = "http://127.0.0.1:" + TestServer.freePort() + "/sp/acs";
		spSloUrl = acsUrl.replace("/acs", "/slo");
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Path saml2 = Files.createDirectories(instance.resolve("saml2"));
		// The keystores are made first because the metadata written below embeds their
		// certificates.
		String idpCert = keystore(saml2.resolve("idp.p12"), "idp");
		String spCert = keystore(saml2.resolve("sp.p12"), "sp");
		// Holds the same password keystore() gives both store and key; samlParts names this file
		// for both passwords.
		Files.writeString(saml2.resolve(".storepass"), "keystore-pw");
		Files.writeString(saml2.resolve("idp.xml"), idpMetadata(idpCert));
		// The IdP is marked hosted. Its metaAlias /idp is the /metaAlias/idp in every IdP URL, its
		// signing alias is the keystore alias "idp", and its circle of trust test-cot is the same
		// one the SP's extended configuration names.
		Files.writeString(saml2.resolve("idp-extended.xml"), """
				<EntityConfig xmlns="urn:sun:fm:SAML:2.0:entityconfig" hosted="1" entityID="%s">
				  <IDPSSOConfig metaAlias="/idp">
				    <Attribute name="signingCertAlias"><Value>idp</Value></Attribute>
				    <Attribute name="cotlist"><Value>test-cot</Value></Attribute>
				    <Attribute name="idpAuthncontextClassrefMapping"><Value>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport|0||default</Value></Attribute>
				  </IDPSSOConfig>
				</EntityConfig>
				""".formatted(IDP));
		// ACS index 0 (POST, default) and index 1 (Artifact) share one URL, so the ProtocolBinding
		// of the AuthnRequest picks the answer form. WantAssertionsSigned is true, and the SSO
		// test checks for that signature.
		Files.writeString(saml2.resolve("sp.xml"), """
				<EntityDescriptor xmlns="urn:oasis:names:tc:SAML:2.0:metadata" entityID="%s">
				  <SPSSODescriptor AuthnRequestsSigned="false" WantAssertionsSigned="true" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
				    %s
				    <SingleLogoutService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
				    <NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:transient</NameIDFormat>
				    <AssertionConsumerService index="0" isDefault="true" Binding="%s" Location="%s"/>
				    <AssertionConsumerService index="1" Binding="%s" Location="%s"/>
				  </SPSSODescriptor>
				</EntityDescriptor>
				""".formatted(SP, keyDescriptor(spCert), spSloUrl, POST_BINDING, acsUrl, ARTIFACT_BINDING, acsUrl));
		// hosted="0" marks the SP as remote, known to the IdP only through these files.
		Files.writeString(saml2.resolve("sp-extended.xml"), """
				<EntityConfig xmlns="urn:sun:fm:SAML:2.0:entityconfig" hosted="0" entityID="%s">
				  <SPSSOConfig>
				    <Attribute name="cotlist"><Value>test-cot</Value></Attribute>
				  </SPSSOConfig>
				</EntityConfig>
				""".formatted(SP));
		// TestServer supplies the database URL to the lambda, and config() builds the whole
		// configuration around it.
		server = startLoginapp(configRoot, port, jdbcUrl -> config(jdbcUrl, saml2, port));
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void spInitiatedSsoPostsAlicesSignedAssertionToTheSpAndHerLogoutEndsIt() throws Exception {
		Browser browser = browser();
		// nanoTime makes the request id unique, so the InResponseTo check can only match this
		// request.
		String requestId = "_req-" + System.nanoTime();
		HttpResponse<String> continuation = logIn(browser, requestId, POST_BINDING);

		assertEquals(200, continuation.statusCode(), continuation.headers() + continuation.body());
		// The response form's values arrive as numeric character references and must be decoded
		// before the regexes can match them.
		String form = htmlDecoded(continuation.body());
		assertTrue(form.contains("action=\"" + acsUrl + "\""), form);
		// Takes the value of the SAMLResponse hidden input. The MIME decoder also accepts line
		// breaks inside the base64.
		Matcher samlResponse = Pattern.compile("name=\"SAMLResponse\"\\s+value=\"([^\"]+)\"").matcher(form);
		assertTrue(samlResponse.find(), form);
		String response = new String(Base64.getMimeDecoder().decode(samlResponse.group(1)), StandardCharsets.UTF_8);
		assertTrue(response.contains("InResponseTo=\"" + requestId + "\""), response);
		assertTrue(response.contains(SUCCESS), response);
		// The search starts at the assertion's start tag, so a signature that came only before the
		// assertion would not satisfy it.
		assertTrue(response.substring(response.indexOf("Assertion ")).contains("SignatureValue"), response);

		// the SP asks the IdP to end the session the assertion came from
		String nameId = find(response, "<saml:NameID[^>]*>([^<]+)</saml:NameID>");
		String logoutId = "_logout-" + System.nanoTime();
		// The trailing backslashes join the text block into one line with no newlines; the ID, the
		// IdP's logout URL, the Issuer, the NameID qualifiers and the SessionIndex are filled in
		// below.
		String logoutRequest = """
				<samlp:LogoutRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="%s" Version="2.0" IssueInstant="%s" Destination="%s/saml2/idp/slo/metaAlias/idp">\
				<saml:Issuer>%s</saml:Issuer>\
				<saml:NameID Format="urn:oasis:names:tc:SAML:2.0:nameid-format:transient" NameQualifier="%s" SPNameQualifier="%s">%s</saml:NameID>\
				<samlp:SessionIndex>%s</samlp:SessionIndex>\
				</samlp:LogoutRequest>""".formatted(logoutId, now(), moduleUrl, SP, IDP, SP, nameId, find(response, "SessionIndex=\"([^\"]+)\""));
		// The request is sent by the same browser, so its session cookie reaches the IdP together
		// with the logout.
		HttpResponse<String> slo = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/idp/slo/metaAlias/idp?SAMLRequest=" + encode(redirectBinding(logoutRequest)))));
		// the Loginapp's logout page, which goes on to the IdP's resume URL
		assertLoggedOut(browser, slo, moduleUrl, spSloUrl, logoutId);
	}

	@Test
	void alicesLogoutAtTheIdpEndsHerSessionAtTheSp() throws Exception {
		Browser browser = browser();
		assertEquals(200, logIn(browser, "_req-" + System.nanoTime(), POST_BINDING).statusCode());

		// DELETE on the root of the authentication REST application logs alice out. The header
		// X-SLO-Redirect-URI1 carries the URL that starts the IdP's logout toward the SP.
		HttpResponse<String> logout = browser.send(browser.request("/").DELETE());
		String sloInit = logout.headers().firstValue("X-SLO-Redirect-URI1").orElseThrow(() -> new AssertionError(logout.headers()));
		String resume = moduleUrl + "/ui/app/auth/logout/resume";
		// The appended Location tells the IdP where to go once the SP has answered; the last
		// assertion expects exactly this resume URL.
		HttpResponse<String> slo = browser.send(HttpRequest.newBuilder(URI.create(sloInit + "&Location=" + encode(resume))));
		String location = slo.headers().firstValue("Location").orElseThrow(() -> new AssertionError(slo.statusCode() + slo.headers().toString()));
		assertTrue(location.startsWith(spSloUrl + "?SAMLRequest="), location);
		// The regex keeps the SAMLRequest parameter value up to the next &; inflated then undoes
		// URL, base64 and deflate encoding.
		String logoutRequest = inflated(location.replaceFirst(".*SAMLRequest=([^&]+).*", "$1"));
		String logoutResponse = """
				<samlp:LogoutResponse xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="_lr-%d" InResponseTo="%s" Version="2.0" IssueInstant="%s" Destination="%s/saml2/idp/slo/metaAlias/idp"><saml:Issuer>%s</saml:Issuer>\
				<samlp:Status><samlp:StatusCode Value="%s"/></samlp:Status></samlp:LogoutResponse>""".formatted(
				System.nanoTime(), find(logoutRequest, "\\sID=\"([^\"]+)\""), now(), moduleUrl, SP, SUCCESS);
		// RelayState is passed back only if the IdP sent one, and in the still-encoded form it was
		// taken from the URL.
		String relayState = location.contains("RelayState=") ? "&RelayState=" + location.replaceFirst(".*RelayState=([^&]+).*", "$1") : "";
		HttpResponse<String> resumed = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/idp/slo/metaAlias/idp?SAMLResponse=" + encode(redirectBinding(logoutResponse)) + relayState)));
		assertEquals(302, resumed.statusCode(), resumed.headers() + resumed.body());
		assertEquals(resume, resumed.headers().firstValue("Location").orElseThrow());
	}

	@Test
	void theSpResolvesTheArtifactOfItsAssertionOverSoap() throws Exception {
		String requestId = "_req-" + System.nanoTime();
		// ProtocolBinding Artifact selects ACS index 1, so the IdP redirects with an artifact
		// instead of posting a form.
		HttpResponse<String> continuation = logIn(browser(), requestId, ARTIFACT_BINDING);

		assertEquals(302, continuation.statusCode(), continuation.headers() + continuation.body());
		String location = continuation.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(acsUrl + "?SAMLart="), location);
		// The artifact is URL-decoded because it is placed raw inside the XML below.
		String artifact = URLDecoder.decode(location.replaceFirst(".*SAMLart=([^&]+).*", "$1"), StandardCharsets.UTF_8);
		String resolve = """
				<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>\
				<samlp:ArtifactResolve xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="_resolve-%d" Version="2.0" IssueInstant="%s"><saml:Issuer>%s</saml:Issuer>\
				<samlp:Artifact>%s</samlp:Artifact></samlp:ArtifactResolve></soap:Body></soap:Envelope>""".formatted(System.nanoTime(), now(), SP, artifact);
		// A plain HttpClient without the browser's cookie stands in for the SP's back-channel SOAP
		// call.
		HttpResponse<String> resolved = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
						URI.create(moduleUrl + "/saml2/idp/resolve-artifact/metaAlias/idp"))
				.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(resolve)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, resolved.statusCode(), resolved.body());
		assertTrue(resolved.body().contains("ArtifactResponse"), resolved.body());
		// The ArtifactResponse wraps the original Response, so the AuthnRequest's id and an
		// Assertion element both appear in it.
		assertTrue(resolved.body().contains("InResponseTo=\"" + requestId + "\""), resolved.body());
		assertTrue(resolved.body().contains(":Assertion "), resolved.body());
	}

	@Test
	void aContinuationWithARequestIdButNoMetaAliasEndsOnTheErrorPage() throws Exception {
		// The continuation URL carries a ReqID but no metaAlias, and the IdP answers it with a
		// redirect to the Loginapp's error page.
		HttpResponse<String> continuation = browser().send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/idp/sso/continue?id=abc&ReqID=_req-1")));
		assertEquals(302, continuation.statusCode(), continuation.headers() + continuation.body());
		assertEquals(moduleUrl + "/ui/app/error/message", continuation.headers().firstValue("Location").orElseThrow());
	}

	@Test
	void anAuthnRequestOfAnUnknownSpEndsOnTheErrorPage() throws Exception {
		// The SP's entity id appears in the AuthnRequest only as the Issuer text, so this
		// replacement changes just the issuer, to one with no metadata.
		String request = authnRequest("_req-" + System.nanoTime(), POST_BINDING).replace(">" + SP + "<", ">unknown-sp<");
		HttpResponse<String> sso = browser().send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/idp/sso/metaAlias/idp?SAMLRequest=" + encode(redirectBinding(request)))));
		// the library's error page posts the error on to the Loginapp's error page
		assertEquals(200, sso.statusCode(), sso.headers() + sso.body());
		assertTrue(sso.body().contains("action=\"" + moduleUrl + "/ui/app/error/message\""), sso.body());
		assertTrue(sso.body().contains("value=\"InvalidSAMLRequest\""), sso.body());
	}

	/**
	 * Sends an AuthnRequest by the HTTP-Redirect binding, logs alice in through the Loginapp's
	 * flow and follows the continuation URL it answers: the IdP's answer to the SP.
	 */
	private static HttpResponse<String> logIn(Browser browser, String requestId, String binding) throws Exception {
		// The first call gets a redirect whose Location carries the request id; the Loginapp's
		// flow picks it up from there.
		HttpResponse<String> sso = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/idp/sso/metaAlias/idp?SAMLRequest=" + encode(redirectBinding(authnRequest(requestId, binding))))));
		assertEquals(302, sso.statusCode(), sso.headers() + sso.body());
		assertTrue(sso.headers().firstValue("Location").orElseThrow().contains(requestId), sso.headers().toString());

		// The request id ties the Loginapp flow to the pending AuthnRequest. The 401 with
		// PASSWORD_REQUIRED means the flow is waiting for the password check.
		HttpResponse<String> flow = browser.post("/saml2/idp/sso/init", "{\"requestId\":\"" + requestId + "\"}");
		assertEquals(401, flow.statusCode(), flow.body());
		assertTrue(flow.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), flow.body());
		HttpResponse<String> password = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, password.statusCode(), password.body());
		// After a successful password check, the header points back into the IdP to finish SSO.
		String continuation = password.headers().firstValue("X-Forward-URL")
				.orElseThrow(() -> new AssertionError(password.headers() + password.body()));
		return browser.send(HttpRequest.newBuilder(URI.create(continuation.startsWith("http") ? continuation
				: "http://127.0.0.1:" + URI.create(moduleUrl).getPort() + continuation)));
	}

	private static String authnRequest(String id, String binding) {
		return """
				<samlp:AuthnRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="%s" Version="2.0" IssueInstant="%s" Destination="%s/saml2/idp/sso/metaAlias/idp" \
				ProtocolBinding="%s" AssertionConsumerServiceURL="%s">\
				<saml:Issuer>%s</saml:Issuer>\
				<samlp:NameIDPolicy Format="urn:oasis:names:tc:SAML:2.0:nameid-format:transient" AllowCreate="true"/>\
				</samlp:AuthnRequest>""".formatted(id, now(), moduleUrl, binding, acsUrl, SP);
	}

	private static String now() {
		// Drops fractional seconds, so for example 12:00:05.123456Z becomes 12:00:05Z in
		// IssueInstant.
		return Instant.now().toString().replaceAll("\\.\\d+Z", "Z");
	}

	/**
	 * Returns group 1 of the first match. If nothing matches, the test fails with the whole text
	 * as its message.
	 */
	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	/**
	 * The library writes the values of its POST form as numeric character references.
	 */
	private static String htmlDecoded(String html) {
		// Each hex reference becomes its character, for example &#x3d; becomes "=".
		// quoteReplacement keeps a decoded $ or \ from being read as a group reference.
		return Pattern.compile("&#x([0-9a-fA-F]+);").matcher(html)
				.replaceAll(match -> Matcher.quoteReplacement(Character.toString(Integer.parseInt(match.group(1), 16))));
	}

	static String inflated(String redirectValue) throws IOException {
		// Reverses redirectBinding plus URL encoding: URL-decode, then base64-decode, then raw
		// inflate (the nowrap flag is true).
		byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(redirectValue, StandardCharsets.UTF_8));
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The HTTP-Redirect binding: raw deflate, then base64.
	 */
	static String redirectBinding(String xml) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The nowrap flag set to true gives raw deflate without a zlib header. Closing the stream
		// at the end of the try finishes the deflate before the bytes are read.
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
			deflater.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		// The result is base64 but not yet URL-encoded; callers pass it through encode.
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * The SOAP artifact location is the one the artifact test posts to, and the SSO service lists
	 * both bindings at the same URL.
	 */
	private static String idpMetadata(String cert) {
		String sso = moduleUrl + "/saml2/idp/sso/metaAlias/idp";
		return """
				<EntityDescriptor xmlns="urn:oasis:names:tc:SAML:2.0:metadata" entityID="%s">
				  <IDPSSODescriptor WantAuthnRequestsSigned="false" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
				    %s
				    <ArtifactResolutionService index="0" isDefault="true" Binding="urn:oasis:names:tc:SAML:2.0:bindings:SOAP" Location="%s"/>
				    <SingleLogoutService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
				    <NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:transient</NameIDFormat>
				    <SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
				    <SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" Location="%s"/>
				  </IDPSSODescriptor>
				</EntityDescriptor>
				""".formatted(IDP, keyDescriptor(cert), moduleUrl + "/saml2/idp/resolve-artifact/metaAlias/idp",
				moduleUrl + "/saml2/idp/slo/metaAlias/idp", sso, sso);
	}

	/**
	 * Wraps a base64 DER certificate as a signing KeyDescriptor; both metadata files use it.
	 */
	static String keyDescriptor(String cert) {
		return "<KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
				+ cert + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></KeyDescriptor>";
	}

	/**
	 * An RSA signing key made by the JDK's keytool; answers its certificate in base64.
	 */
	static String keystore(Path keystore, String alias) throws Exception {
		// Runs the keytool of the running JVM's java.home with a new 2048-bit RSA pair under the
		// given alias, valid for 30 days. The same password protects store and key, matching the
		// .storepass file.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "keystore-pw", "-keypass", "keystore-pw").inheritIO().start();
		// Waits for keytool to exit; any exit code other than 0 fails the setup.
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			store.load(in, "keystore-pw".toCharArray());
		}
		// Returns the certificate's DER bytes in base64, the form the X509Certificate element
		// takes.
		return Base64.getEncoder().encodeToString(store.getCertificate(alias).getEncoded());
	}

	/**
	 * The Loginapp section of the example configuration on the test's database, with the SAML 2.0
	 * flow IdP and its SP added to it.
	 */
	private static String config(String jdbcUrl, Path saml2, int port) {
		// Inserts the identityPropagation entry right after the authenticationFlow entry. The
		// match depends on that exact text and indentation; if it is absent, the section stays
		// unchanged.
		String loginapp = samlLoginapp().replaceFirst("      authenticationFlow:\n        ref: loginapp-authentication-flow\n",
				"      authenticationFlow:\n        ref: loginapp-authentication-flow\n"
				+ "      identityPropagation:\n        - pluginList:\n            - ref: loginapp-saml-propagation\n");
		// In the text block, %1$s is the saml2 folder, %2$d the port and %3$s the IdP's entity id.
		// The protocol, host, port and contextPath rebuild moduleUrl, so the IdP's own URLs match
		// the metadata.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + samlParts(saml2, "idp.p12", SP) + """
				  - id: loginapp-saml
				    displayName: Loginapp SAML
				    type: com.taldezo.iam.saml2.application.configuration.SamlConfig
				    properties:
				      samlFlowIdpSettings:
				        ref: loginapp-saml-idp
				      samlFederationConfig:
				        ref: loginapp-saml-federation
				  - id: loginapp-saml-idp
				    displayName: Loginapp SAML IdP
				    type: com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig
				    properties:
				      idpEntitySettings:
				        ref: loginapp-saml-idp-entity
				      serviceProviders:
				        - pluginList:
				            - ref: loginapp-saml-sp
				      protocol: http
				      host: 127.0.0.1
				      port: %2$d
				      contextPath: /auth
				  - id: loginapp-saml-idp-entity
				    displayName: Loginapp SAML IdP Entity
				    type: com.taldezo.iam.saml2.application.configuration.Saml2IDPEntityConfig
				    properties:
				      entityId: %3$s
				      metaDataFile: %1$s/idp.xml
				      extendedMetaDataFile: %1$s/idp-extended.xml
				  - id: loginapp-saml-sp
				    displayName: Loginapp SAML SP
				    type: com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderAccessConfig
				    properties:
				      spEntityConfig:
				        ref: loginapp-saml-sp-entity
				      defaultFlowApplicationId:
				        ref: loginapp-default-application-id
				  - id: loginapp-saml-propagation
				    displayName: Loginapp SAML Identity Propagation
				    type: com.taldezo.iam.authentication.application.configuration.idpropagation.Saml2IdentityPropagatorConfig
				    properties:
				      serviceProviderId:
				        ref: loginapp-saml-sp-id
				""".formatted(saml2, port, IDP);
	}

	/**
	 * Follows the answer to a LogoutRequest of the remote party: the Loginapp's logout page, which goes on to the
	 * module's resume URL, which redirects to the remote party's {@code sloUrl} with a successful LogoutResponse.
	 */
	static void assertLoggedOut(Browser browser, HttpResponse<String> slo, String moduleUrl, String sloUrl, String logoutId)
			throws Exception {
		// The IdP first sends the browser to the Loginapp's logout page; the original resume
		// target is carried in its Location parameter.
		assertEquals(302, slo.statusCode(), slo.headers() + slo.body());
		String logoutPage = slo.headers().firstValue("Location").orElseThrow();
		assertTrue(logoutPage.startsWith(moduleUrl + "/ui/app/auth/logout?Location="), logoutPage);
		// Follows that Location value, URL-decoded, to the resume URL, which must redirect to
		// sloUrl with a LogoutResponse.
		HttpResponse<String> resumed = browser.send(HttpRequest.newBuilder(URI.create(
				URLDecoder.decode(logoutPage.replaceFirst(".*Location=([^&]+).*", "$1"), StandardCharsets.UTF_8))));
		assertEquals(302, resumed.statusCode(), resumed.headers() + resumed.body());
		String location = resumed.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(sloUrl + "?SAMLResponse="), location);
		// The response must answer the given logoutId with Success.
		String logoutResponse = inflated(location.replaceFirst(".*SAMLResponse=([^&]+).*", "$1"));
		assertTrue(logoutResponse.contains("InResponseTo=\"" + logoutId + "\""), logoutResponse);
		assertTrue(logoutResponse.contains(SUCCESS), logoutResponse);
	}

	/** Starts the Loginapp with the given configuration, stores alice and enters past the licence check. */
	static TestServer startLoginapp(Path configRoot, int port, Function<String, String> config) throws Exception {
		// awaitUnlicensed waits until the Loginapp is running but still unlicensed. alice is then
		// stored, and license activates the Loginapp configuration with a check that it is active
		// and licensed, naming the product and its SAML IdP and SP modules.
		TestServer server = TestServer.start(configRoot, port, "loginapp", config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "SamlIdp", "SamlSp");
		return server;
	}

	/** The Loginapp section of the example configuration with its SAML settings "loginapp-saml" and REST application. */
	static String samlLoginapp() {
		// Cuts the example configuration from the "- id: loginapp" line through the line ending
		// InMemoryStateRepositoryConfig. It then adds samlSettings and rest references at the
		// first properties line, which lies inside the loginapp plugin.
		return TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replaceFirst("    properties:\n",
				"    properties:\n      samlSettings:\n        ref: loginapp-saml\n      rest:\n        ref: loginapp-rest\n");
	}

	/**
	 * The Loginapp's REST application, the SAML federation signing with the key of the keystore in the folder saml2,
	 * and the entity and id of the SP, whose metadata is in that folder.
	 */
	static String samlParts(Path saml2, String keystore, String spEntityId) {
		// %1$s is the saml2 folder, %2$s the keystore file name and %3$s the SP's entity id. Both
		// keystore passwords come from the same .storepass file.
		return """
				  - id: loginapp-rest
				    displayName: loginapp-rest
				    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
				  - id: loginapp-saml-federation
				    displayName: Loginapp SAML Federation
				    type: com.taldezo.iam.saml2.application.configuration.SamlFederationConfig
				    properties:
				      xmlSignatureKeystoreProvider:
				        ref: loginapp-saml-keystore
				  - id: loginapp-saml-keystore
				    displayName: Loginapp SAML Keystore
				    type: com.taldezo.iam.login.app.misc.configuration.saml.SamlXmlSignatureProvider
				    properties:
				      keystore: %1$s/%2$s
				      keystoreType: pkcs12
				      keystorePasswordFile: %1$s/.storepass
				      keystorePrivateKeyPasswordFile: %1$s/.storepass
				  - id: loginapp-saml-sp-entity
				    displayName: Loginapp SAML SP Entity
				    type: com.taldezo.iam.saml2.application.configuration.Saml2SPEntityConfig
				    properties:
				      entityId:
				        ref: loginapp-saml-sp-id
				      metaDataFile: %1$s/sp.xml
				      extendedMetaDataFile: %1$s/sp-extended.xml
				  - id: loginapp-saml-sp-id
				    displayName: Loginapp SAML SP ID
				    type: com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderIdConfig
				    properties:
				      spEntityId: %3$s
				""".formatted(saml2, keystore, spEntityId);
	}

	/**
	 * Form URL encoding, so the base64 characters '+', '/' and '=' are escaped and survive as
	 * query parameter values.
	 */
	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** A browser with its own session cookie, at the Loginapp's authentication REST application. */
	private static Browser browser() {
		// Each call gives a new cookie session, so tests do not share a login.
		return new Browser(moduleUrl + "/rest/public/authentication");
	}
}
