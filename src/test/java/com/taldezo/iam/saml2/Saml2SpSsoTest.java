/*
 * Runs the Loginapp with a SAML 2.0 service provider whose remote identity provider is played by
 * the test itself. The one-time setup writes key stores and metadata for both entities into a
 * temporary configuration root, then starts the server with a flow whose identifying step is the
 * SAML SP step. Each test builds responses or logout messages as XML text, signs the assertion
 * with the IdP's private key when asked, and drives the server through a cookie-keeping Browser
 * while checking redirects and session contents. The static server, URLs and IdP key are shared by
 * all tests and set only in start, so every test depends on it having run.
 */
package com.taldezo.iam.saml2;

import static com.taldezo.iam.saml2.Saml2IdpSsoTest.assertLoggedOut;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.encode;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.find;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.inflated;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.keyDescriptor;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.keystore;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.redirectBinding;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.samlLoginapp;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.samlParts;
import static com.taldezo.iam.saml2.Saml2IdpSsoTest.startLoginapp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAML 2.0 SP of the Loginapp, started as LoginappTest starts it, with a flow SP whose flow
 * identifies the user by the assertion of a remote IdP: the test, which signs its assertions with
 * the JDK's XML signature API. The test enters past the licence check by its own activation of the
 * module's configuration.
 */
class Saml2SpSsoTest {

	/**
	 * Entity IDs used both in the written metadata and as Issuer or Audience in the messages built
	 * here; each pair must match for the server to accept a message.
	 */
	private static final String IDP = "test-remote-idp";
	private static final String SP = "test-local-sp";
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static String moduleUrl;
	private static String acsUrl;
	private static String idpSloUrl;
	/**
	 * Read back from the IdP key store written in start; response signs assertions with this key,
	 * and the server checks them against the certificate placed in idp.xml.
	 */
	private static PrivateKey idpKey;
	private static X509Certificate idpCertificate;

	@BeforeAll
	static void start() throws Exception {
		// The Loginapp's port; the IdP's SLO and SSO URLs use other free ports, and the tests only
		// read redirects to them from Location headers.
		int port = TestServer.freePort();
		moduleUrl = "http://127.0.0.1:" + port + "/auth";
		// The assertion consumer URL, written into sp.xml and used as Destination and Recipient in
		// every response, so the two must agree.
		acsUrl = moduleUrl + "/saml2/sp/sso/metaAlias/sp";
		idpSloUrl = "http://127.0.0.1:" + TestServer.freePort() + "/idp/slo";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Path saml2 = Files.createDirectories(instance.resolve("saml2"));
		// The certificate text returned by keystore goes through keyDescriptor into each entity's
		// metadata, pairing the metadata with the store written beside it.
		String idpCert = keystore(saml2.resolve("idp.p12"), "idp");
		String spCert = keystore(saml2.resolve("sp.p12"), "sp");
		// Reopens the IdP store for the private key and certificate the test signs with; the
		// password must be the one the store was written with.
		KeyStore idpStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(saml2.resolve("idp.p12").toFile())) {
			idpStore.load(in, "keystore-pw".toCharArray());
		}
		idpKey = (PrivateKey) idpStore.getKey("idp", "keystore-pw".toCharArray());
		idpCertificate = (X509Certificate) idpStore.getCertificate("idp");
		// The store password is also written beside the stores.
		Files.writeString(saml2.resolve(".storepass"), "keystore-pw");
		// Remote IdP metadata: requests to it need not be signed, logout goes by redirect to
		// idpSloUrl, and the SSO location uses yet another free port.
		Files.writeString(saml2.resolve("idp.xml"), """
				<EntityDescriptor xmlns="urn:oasis:names:tc:SAML:2.0:metadata" entityID="%s">
				  <IDPSSODescriptor WantAuthnRequestsSigned="false" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
				    %s
				    <SingleLogoutService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
				    <SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="http://127.0.0.1:%d/idp/sso"/>
				  </IDPSSODescriptor>
				</EntityDescriptor>
				""".formatted(IDP, keyDescriptor(idpCert), idpSloUrl, TestServer.freePort()));
		// hosted="0" marks the IdP as remote; its cotlist value must equal the SP's, test-cot.
		Files.writeString(saml2.resolve("idp-extended.xml"), """
				<EntityConfig xmlns="urn:sun:fm:SAML:2.0:entityconfig" hosted="0" entityID="%s">
				  <IDPSSOConfig>
				    <Attribute name="cotlist"><Value>test-cot</Value></Attribute>
				  </IDPSSOConfig>
				</EntityConfig>
				""".formatted(IDP));
		// Local SP metadata: WantAssertionsSigned="true" is what makes
		// anUnsignedAssertionIsRefused fail the login; the ACS takes HTTP-POST and SLO takes
		// HTTP-Redirect.
		Files.writeString(saml2.resolve("sp.xml"), """
				<EntityDescriptor xmlns="urn:oasis:names:tc:SAML:2.0:metadata" entityID="%s">
				  <SPSSODescriptor AuthnRequestsSigned="false" WantAssertionsSigned="true" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
				    %s
				    <SingleLogoutService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
				    <AssertionConsumerService index="0" isDefault="true" Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" Location="%s"/>
				  </SPSSODescriptor>
				</EntityDescriptor>
				""".formatted(SP, keyDescriptor(spCert), moduleUrl + "/saml2/sp/slo/metaAlias/sp", acsUrl));
		// hosted="1" with metaAlias /sp is what the /metaAlias/sp URLs address;
		// useNameIDAsSPUserID makes the NameID alice the user id, and the class-ref mapping covers
		// the PasswordProtectedTransport context every response carries.
		Files.writeString(saml2.resolve("sp-extended.xml"), """
				<EntityConfig xmlns="urn:sun:fm:SAML:2.0:entityconfig" hosted="1" entityID="%s">
				  <SPSSOConfig metaAlias="/sp">
				    <Attribute name="signingCertAlias"><Value>sp</Value></Attribute>
				    <Attribute name="useNameIDAsSPUserID"><Value>true</Value></Attribute>
				    <Attribute name="spAuthncontextClassrefMapping"><Value>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport|0|default</Value></Attribute>
				    <Attribute name="cotlist"><Value>test-cot</Value></Attribute>
				  </SPSSOConfig>
				</EntityConfig>
				""".formatted(SP));
		// Started only after every file the configuration points at exists.
		server = startLoginapp(configRoot, port, jdbcUrl -> config(jdbcUrl, saml2));
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void theAssertionOfTheIdpLogsAliceInAndTheIdpsLogoutEndsHerSession() throws Exception {
		Browser browser = browser();
		// An unsolicited signed response, Base64-encoded and then form-encoded as the HTTP-POST
		// binding sends it.
		HttpResponse<String> acs = postForm(browser, acsUrl, "SAMLResponse=" + encode(Base64.getEncoder().encodeToString(
				response(true).getBytes(StandardCharsets.UTF_8))));
		assertEquals(302, acs.statusCode(), acs.headers() + acs.body());
		String ui = acs.headers().firstValue("Location").orElseThrow();
		// Pulls the continuationId query value; when the pattern does not match, replaceFirst
		// returns the whole URL, which the next assertion rejects.
		String continuationId = URLDecoder.decode(ui.replaceFirst(".*[?&]continuationId=([^&]+).*", "$1"), StandardCharsets.UTF_8);
		assertTrue(!continuationId.equals(ui), ui);

		// Handing the continuationId to the REST endpoint completes the login on this browser's
		// session.
		HttpResponse<String> access = browser.post("/saml2/sp/sso/init", "{\"continuationId\":\"" + continuationId + "\"}");
		assertEquals(200, access.statusCode(), access.body());
		HttpResponse<String> session = browser.send(browser.request("/").GET());
		assertTrue(session.body().contains("alice"), session.body());

		// the IdP ends the session it started
		String logoutId = "_logout-" + System.nanoTime();
		// NameID and SessionIndex s-1 match those of the assertion, so the request names alice's
		// SAML session.
		String logoutRequest = """
				<samlp:LogoutRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="%s" Version="2.0" IssueInstant="%s" Destination="%s/saml2/sp/slo/metaAlias/sp"><saml:Issuer>%s</saml:Issuer>\
				<saml:NameID Format="urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified">alice</saml:NameID>\
				<samlp:SessionIndex>s-1</samlp:SessionIndex></samlp:LogoutRequest>""".formatted(logoutId,
				Instant.now().truncatedTo(ChronoUnit.SECONDS), moduleUrl, IDP);
		// Sent over the redirect binding, with redirectBinding producing the SAMLRequest value.
		HttpResponse<String> slo = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/sp/slo/metaAlias/sp?SAMLRequest=" + encode(redirectBinding(logoutRequest)))));
		// the Loginapp's logout page, which goes on to the SP's continue URL
		assertLoggedOut(browser, slo, moduleUrl, idpSloUrl, logoutId);
		// After the logout the session resource no longer shows alice.
		assertTrue(!browser.send(browser.request("/").GET()).body().contains("alice"));
	}

	@Test
	void theFlowSendsAliceToTheIdpWithAnAuthnRequestAndHerLogoutGoesBackToIt() throws Exception {
		Browser browser = browser();
		// Starting the default application with an empty body makes the SAML step ask for
		// navigation to the SP's SSO start.
		HttpResponse<String> flow = browser.post("/applications/default/access", "{}");
		assertTrue(flow.body().contains("\"nextAuthStep\":\"NAVIGATION_REQUIRED\""), flow.body());
		// Following the returned location makes the SP redirect to the IdP with an AuthnRequest in
		// the query.
		HttpResponse<String> init = browser.send(HttpRequest.newBuilder(URI.create(find(flow.body(), "\"location\":\"([^\"]+)\""))));
		assertEquals(302, init.statusCode(), init.headers() + init.body());
		// inflated turns the SAMLRequest query value back into XML.
		String authnRequest = inflated(init.headers().firstValue("Location").orElseThrow().replaceFirst(".*SAMLRequest=([^&]+).*", "$1"));
		assertTrue(authnRequest.contains(">" + SP + "</saml:Issuer>"), authnRequest);

		// Answers the AuthnRequest by its ID, so response adds InResponseTo and the SP sees a
		// solicited response.
		HttpResponse<String> acs = postForm(browser, acsUrl, "SAMLResponse=" + encode(Base64.getEncoder().encodeToString(
				response(true, find(authnRequest, "\\sID=\"([^\"]+)\"")).getBytes(StandardCharsets.UTF_8))));
		String ui = acs.headers().firstValue("Location").orElseThrow();
		assertTrue(ui.startsWith(moduleUrl + "/ui/app/auth/saml2/sp/sso/init?continuationId="), ui);
		// The greedy ".*=" keeps only the text after the last '=', which relies on continuationId
		// being the last query parameter.
		HttpResponse<String> access = browser.post("/saml2/sp/sso/init", "{\"continuationId\":\"" + ui.replaceFirst(".*=", "") + "\"}");
		assertEquals(200, access.statusCode(), access.body());
		assertTrue(browser.send(browser.request("/").GET()).body().contains("alice"));

		// her logout answers the SP's SLO start, which sends a LogoutRequest to the IdP
		HttpResponse<String> logout = browser.send(browser.request("/").DELETE());
		String sloInit = logout.headers().firstValue("X-SLO-Redirect-URI1").orElseThrow(() -> new AssertionError(logout.headers()));
		// A Location outside the module is refused: the SP redirects to the error page instead of
		// starting the logout.
		HttpResponse<String> foreign = browser.send(HttpRequest.newBuilder(URI.create(sloInit + "&Location=" + encode("https://example.com/resume"))));
		assertEquals(moduleUrl + "/ui/app/error/message", foreign.headers().firstValue("Location").orElseThrow());
		String resume = moduleUrl + "/ui/app/auth/logout/resume";
		// With a resume URL inside the module, the SP redirects to the IdP's SLO URL with a
		// LogoutRequest for alice.
		HttpResponse<String> slo = browser.send(HttpRequest.newBuilder(URI.create(sloInit + "&Location=" + encode(resume))));
		String sloLocation = slo.headers().firstValue("Location").orElseThrow();
		assertTrue(sloLocation.startsWith(idpSloUrl + "?SAMLRequest="), sloLocation);
		String logoutRequest = inflated(sloLocation.replaceFirst(".*SAMLRequest=([^&]+).*", "$1"));
		assertTrue(logoutRequest.contains(">alice</saml:NameID>"), logoutRequest);
		// The IdP's success answer, tied to the SP's request by InResponseTo.
		String logoutResponse = """
				<samlp:LogoutResponse xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="_lr-%d" InResponseTo="%s" Version="2.0" IssueInstant="%s" Destination="%s/saml2/sp/slo/metaAlias/sp"><saml:Issuer>%s</saml:Issuer>\
				<samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status></samlp:LogoutResponse>""".formatted(
				System.nanoTime(), find(logoutRequest, "\\sID=\"([^\"]+)\""), Instant.now().truncatedTo(ChronoUnit.SECONDS), moduleUrl, IDP);
		HttpResponse<String> resumed = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/sp/slo/metaAlias/sp?SAMLResponse=" + encode(redirectBinding(logoutResponse)))));
		// The SP finishes the logout by redirecting to the Location given at the SLO start.
		assertEquals(302, resumed.statusCode(), resumed.headers() + resumed.body());
		assertEquals(resume, resumed.headers().firstValue("Location").orElseThrow());
	}

	@Test
	void anUnsignedAssertionIsRefused() throws Exception {
		// The same kind of response without a signature; because the SP wants assertions signed,
		// it sends the browser to the error page.
		HttpResponse<String> acs = postForm(browser(), acsUrl, "SAMLResponse=" + encode(Base64.getEncoder().encodeToString(
				response(false).getBytes(StandardCharsets.UTF_8))));
		assertEquals(302, acs.statusCode(), acs.headers() + acs.body());
		assertEquals(moduleUrl + "/ui/app/error/message", acs.headers().firstValue("Location").orElseThrow());
	}

	/**
	 * An unsolicited response of the IdP for alice, its assertion signed or not.
	 */
	private static String response(boolean signed) throws Exception {
		return response(signed, null);
	}

	/**
	 * The IdP's response for alice, in response to the given AuthnRequest ID (or unsolicited for null).
	 */
	private static String response(boolean signed, String inResponseTo) throws Exception {
		// Second precision makes Instant.toString give timestamps without a fraction.
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		// nanoTime gives each call distinct assertion and response IDs.
		String assertionId = "_a-" + System.nanoTime();
		// Validity runs from a minute back to five minutes ahead, so a now of 12:00:00 gives
		// NotBefore 11:59:00 and NotOnOrAfter 12:05:00; Audience is the SP entity and Recipient
		// the ACS URL.
		String xml = """
				<samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="_r-%1$d" Version="2.0" IssueInstant="%2$s" Destination="%3$s"><saml:Issuer>%4$s</saml:Issuer>\
				<samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status>\
				<saml:Assertion ID="%5$s" Version="2.0" IssueInstant="%2$s"><saml:Issuer>%4$s</saml:Issuer>\
				<saml:Subject><saml:NameID Format="urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified">alice</saml:NameID>\
				<saml:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer">\
				<saml:SubjectConfirmationData NotOnOrAfter="%6$s" Recipient="%3$s"/></saml:SubjectConfirmation></saml:Subject>\
				<saml:Conditions NotBefore="%7$s" NotOnOrAfter="%6$s"><saml:AudienceRestriction><saml:Audience>%8$s</saml:Audience>\
				</saml:AudienceRestriction></saml:Conditions>\
				<saml:AuthnStatement AuthnInstant="%2$s" SessionIndex="s-1"><saml:AuthnContext>\
				<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef>\
				</saml:AuthnContext></saml:AuthnStatement></saml:Assertion></samlp:Response>""".formatted(System.nanoTime(), now, acsUrl,
				IDP, assertionId, now.plusSeconds(300), now.minusSeconds(60), SP);
		if (inResponseTo != null) {
			// on the response (its Version comes first) and on the subject's confirmation
			xml = xml.replaceFirst(" Version=", " InResponseTo=\"" + inResponseTo + "\" Version=")
					.replace(" Recipient=", " InResponseTo=\"" + inResponseTo + "\" Recipient=");
		}
		if (!signed) {
			return xml;
		}
		// Namespace awareness is needed for getElementsByTagNameNS and for canonicalization during
		// signing.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) document.getElementsByTagNameNS(ASSERTION_NS, "Assertion").item(0);
		// Declares ID as an XML ID so the reference "#" + assertionId resolves to this element;
		// otherwise the signer cannot find the target of the URI.
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform leaves the signature itself out of what is digested, then
		// exclusive canonicalization runs before the SHA-256 digest.
		var reference = signatures.newReference("#" + assertionId, signatures.newDigestMethod(DigestMethod.SHA256, null),
				List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		// SignedInfo is also canonicalized exclusively and signed with RSA-SHA256, which needs the
		// IdP key to be an RSA key.
		var signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
				(C14NMethodParameterSpec) null), signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
		KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
		// Embeds the IdP certificate in the signature's KeyInfo.
		var keyInfo = keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(idpCertificate))));
		// the signature stands right after the assertion's issuer
		signatures.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(idpKey, assertion,
				assertion.getElementsByTagNameNS(ASSERTION_NS, "Issuer").item(0).getNextSibling()));
		StringWriter out = new StringWriter();
		// The default identity transformer serializes the signed DOM without indenting, so no
		// whitespace is added to the signed content.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}

	/**
	 * The Loginapp section of the example configuration on the test's database, its flow
	 * identifying the user by the SAML 2.0 flow SP.
	 */
	private static String config(String jdbcUrl, Path saml2) {
		// Swaps the password step for the SAML SP step; the replaced line must match exactly,
		// twelve spaces of indent included, or the flow keeps the password step.
		String loginapp = samlLoginapp().replaceFirst("            - ref: loginapp-password-step\n", "            - ref: loginapp-saml-sp-step\n");
		// In the appended plugins %1$s is the saml2 directory holding the IdP metadata and %2$s
		// the IdP entity ID.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + samlParts(saml2, "sp.p12", SP) + """
				  - id: loginapp-saml
				    displayName: Loginapp SAML
				    type: com.taldezo.iam.saml2.application.configuration.SamlConfig
				    properties:
				      samlFlowSpSettings:
				        - pluginList:
				            - ref: loginapp-saml-sp
				      samlFederationConfig:
				        ref: loginapp-saml-federation
				  - id: loginapp-saml-sp
				    displayName: Loginapp SAML SP
				    type: com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig
				    properties:
				      spEntityConfig:
				        ref: loginapp-saml-sp-entity
				      remoteIdpEntitySettings:
				        ref: loginapp-saml-idp-entity
				      defaultFlowApplicationId:
				        ref: loginapp-default-application-id
				  - id: loginapp-saml-idp-entity
				    displayName: Loginapp SAML Remote IdP Entity
				    type: com.taldezo.iam.saml2.application.configuration.Saml2IDPEntityConfig
				    properties:
				      entityId: %2$s
				      metaDataFile: %1$s/idp.xml
				      extendedMetaDataFile: %1$s/idp-extended.xml
				  - id: loginapp-saml-sp-step
				    displayName: Loginapp SAML SP Step
				    type: com.taldezo.iam.saml2.application.configuration.sp.Saml2UserIdentifyingStepConfig
				    properties:
				      entityId:
				        ref: loginapp-saml-sp-id
				""".formatted(saml2, IDP);
	}

	/** A browser with its own session cookie, at the Loginapp's authentication REST application. */
	private static Browser browser() {
		// Each call gives a new session, so the tests do not share logins.
		return new Browser(moduleUrl + "/rest/public/authentication");
	}

	/**
	 * Posts a form to an absolute URL on the browser's session, for endpoints outside the REST
	 * base such as the ACS.
	 */
	private static HttpResponse<String> postForm(Browser browser, String url, String form) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)));
	}
}
