package com.taldezo.iam.saml2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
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
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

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

	private static final String IDP = "test-remote-idp";
	private static final String SP = "test-local-sp";
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static String acsUrl;
	private static String idpSloUrl;
	private static PrivateKey idpKey;
	private static X509Certificate idpCertificate;
	private static ConfigActivator testActivator;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.LOGINAPP_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		moduleUrl = "http://127.0.0.1:" + port + "/auth";
		acsUrl = moduleUrl + "/saml2/sp/sso/metaAlias/sp";
		idpSloUrl = "http://127.0.0.1:" + freePort() + "/idp/slo";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Path saml2 = Files.createDirectories(instance.resolve("saml2"));
		String idpCert = keystore(saml2.resolve("idp.p12"), "idp");
		String spCert = keystore(saml2.resolve("sp.p12"), "sp");
		KeyStore idpStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(saml2.resolve("idp.p12").toFile())) {
			idpStore.load(in, "keystore-pw".toCharArray());
		}
		idpKey = (PrivateKey) idpStore.getKey("idp", "keystore-pw".toCharArray());
		idpCertificate = (X509Certificate) idpStore.getCertificate("idp");
		Files.writeString(saml2.resolve(".storepass"), "keystore-pw");
		Files.writeString(saml2.resolve("idp.xml"), """
				<EntityDescriptor xmlns="urn:oasis:names:tc:SAML:2.0:metadata" entityID="%s">
				  <IDPSSODescriptor WantAuthnRequestsSigned="false" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
				    %s
				    <SingleLogoutService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
				    <SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="http://127.0.0.1:%d/idp/sso"/>
				  </IDPSSODescriptor>
				</EntityDescriptor>
				""".formatted(IDP, keyDescriptor(idpCert), idpSloUrl, freePort()));
		Files.writeString(saml2.resolve("idp-extended.xml"), """
				<EntityConfig xmlns="urn:sun:fm:SAML:2.0:entityconfig" hosted="0" entityID="%s">
				  <IDPSSOConfig>
				    <Attribute name="cotlist"><Value>test-cot</Value></Attribute>
				  </IDPSSOConfig>
				</EntityConfig>
				""".formatted(IDP));
		Files.writeString(saml2.resolve("sp.xml"), """
				<EntityDescriptor xmlns="urn:oasis:names:tc:SAML:2.0:metadata" entityID="%s">
				  <SPSSODescriptor AuthnRequestsSigned="false" WantAssertionsSigned="true" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
				    %s
				    <SingleLogoutService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="%s"/>
				    <AssertionConsumerService index="0" isDefault="true" Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" Location="%s"/>
				  </SPSSODescriptor>
				</EntityDescriptor>
				""".formatted(SP, keyDescriptor(spCert), moduleUrl + "/saml2/sp/slo/metaAlias/sp", acsUrl));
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
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,loginapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config(jdbcUrl, saml2));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();

		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.loginapp");
		await(() -> Files.isRegularFile(activationState) && read(activationState).contains("FAILED"));
		storeUser(jdbcUrl);
		License license = License.builder().licensedModules(Set.of("AirlockIAM", "SamlIdp", "SamlSp")).build();
		testActivator = new ConfigActivator(Loginapp.LOGINAPP_CONFIG_IDENTIFIER,
				ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
				new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
		testActivator.loadPluginTreeAsync(Configuration.getInstance());
		await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
	}

	@AfterAll
	static void stop() throws Exception {
		if (testActivator != null) {
			testActivator.close();
		}
		System.setProperties(systemProperties);
	}

	@Test
	void theAssertionOfTheIdpLogsAliceInAndTheIdpsLogoutEndsHerSession() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> acs = browser.postForm(acsUrl, "SAMLResponse=" + encode(Base64.getEncoder().encodeToString(
				response(true).getBytes(StandardCharsets.UTF_8))));
		assertEquals(302, acs.statusCode(), acs.headers() + acs.body());
		String ui = acs.headers().firstValue("Location").orElseThrow();
		String continuationId = URLDecoder.decode(ui.replaceFirst(".*[?&]continuationId=([^&]+).*", "$1"), StandardCharsets.UTF_8);
		assertTrue(!continuationId.equals(ui), ui);

		HttpResponse<String> access = browser.post("/saml2/sp/sso/init", "{\"continuationId\":\"" + continuationId + "\"}");
		assertEquals(200, access.statusCode(), access.body());
		HttpResponse<String> session = browser.send(request("/").GET());
		assertTrue(session.body().contains("alice"), session.body());

		// the IdP ends the session it started
		String logoutId = "_logout-" + System.nanoTime();
		String logoutRequest = """
				<samlp:LogoutRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="%s" Version="2.0" IssueInstant="%s" Destination="%s/saml2/sp/slo/metaAlias/sp"><saml:Issuer>%s</saml:Issuer>\
				<saml:NameID Format="urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified">alice</saml:NameID>\
				<samlp:SessionIndex>s-1</samlp:SessionIndex></samlp:LogoutRequest>""".formatted(logoutId,
				Instant.now().truncatedTo(ChronoUnit.SECONDS), moduleUrl, IDP);
		HttpResponse<String> slo = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/sp/slo/metaAlias/sp?SAMLRequest=" + encode(redirectBinding(logoutRequest)))));
		assertEquals(302, slo.statusCode(), slo.headers() + slo.body());
		// the Loginapp's logout page, which goes on to the SP's continue URL
		String logoutPage = slo.headers().firstValue("Location").orElseThrow();
		assertTrue(logoutPage.startsWith(moduleUrl + "/ui/app/auth/logout?Location="), logoutPage);
		HttpResponse<String> continued = browser.send(HttpRequest.newBuilder(URI.create(
				URLDecoder.decode(logoutPage.replaceFirst(".*Location=([^&]+).*", "$1"), StandardCharsets.UTF_8))));
		assertEquals(302, continued.statusCode(), continued.headers() + continued.body());
		String location = continued.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(idpSloUrl + "?SAMLResponse="), location);
		String logoutResponse = inflated(location.replaceFirst(".*SAMLResponse=([^&]+).*", "$1"));
		assertTrue(logoutResponse.contains("InResponseTo=\"" + logoutId + "\""), logoutResponse);
		assertTrue(logoutResponse.contains("urn:oasis:names:tc:SAML:2.0:status:Success"), logoutResponse);
		assertTrue(!browser.send(request("/").GET()).body().contains("alice"));
	}

	@Test
	void theFlowSendsAliceToTheIdpWithAnAuthnRequestAndHerLogoutGoesBackToIt() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> flow = browser.post("/applications/default/access", "{}");
		assertTrue(flow.body().contains("\"nextAuthStep\":\"NAVIGATION_REQUIRED\""), flow.body());
		HttpResponse<String> init = browser.send(HttpRequest.newBuilder(URI.create(find(flow.body(), "\"location\":\"([^\"]+)\""))));
		assertEquals(302, init.statusCode(), init.headers() + init.body());
		String authnRequest = inflated(init.headers().firstValue("Location").orElseThrow().replaceFirst(".*SAMLRequest=([^&]+).*", "$1"));
		assertTrue(authnRequest.contains(">" + SP + "</saml:Issuer>"), authnRequest);

		HttpResponse<String> acs = browser.postForm(acsUrl, "SAMLResponse=" + encode(Base64.getEncoder().encodeToString(
				response(true, find(authnRequest, "\\sID=\"([^\"]+)\"")).getBytes(StandardCharsets.UTF_8))));
		String ui = acs.headers().firstValue("Location").orElseThrow();
		assertTrue(ui.startsWith(moduleUrl + "/ui/app/auth/saml2/sp/sso/init?continuationId="), ui);
		HttpResponse<String> access = browser.post("/saml2/sp/sso/init", "{\"continuationId\":\"" + ui.replaceFirst(".*=", "") + "\"}");
		assertEquals(200, access.statusCode(), access.body());
		assertTrue(browser.send(request("/").GET()).body().contains("alice"));

		// her logout answers the SP's SLO start, which sends a LogoutRequest to the IdP
		HttpResponse<String> logout = browser.send(request("/").DELETE());
		String sloInit = logout.headers().firstValue("X-SLO-Redirect-URI1").orElseThrow(() -> new AssertionError(logout.headers()));
		HttpResponse<String> foreign = browser.send(HttpRequest.newBuilder(URI.create(sloInit + "&Location=" + encode("https://example.com/resume"))));
		assertEquals(moduleUrl + "/ui/app/error/message", foreign.headers().firstValue("Location").orElseThrow());
		String resume = moduleUrl + "/ui/app/auth/logout/resume";
		HttpResponse<String> slo = browser.send(HttpRequest.newBuilder(URI.create(sloInit + "&Location=" + encode(resume))));
		String sloLocation = slo.headers().firstValue("Location").orElseThrow();
		assertTrue(sloLocation.startsWith(idpSloUrl + "?SAMLRequest="), sloLocation);
		String logoutRequest = inflated(sloLocation.replaceFirst(".*SAMLRequest=([^&]+).*", "$1"));
		assertTrue(logoutRequest.contains(">alice</saml:NameID>"), logoutRequest);
		String logoutResponse = """
				<samlp:LogoutResponse xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
				ID="_lr-%d" InResponseTo="%s" Version="2.0" IssueInstant="%s" Destination="%s/saml2/sp/slo/metaAlias/sp"><saml:Issuer>%s</saml:Issuer>\
				<samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status></samlp:LogoutResponse>""".formatted(
				System.nanoTime(), find(logoutRequest, "\\sID=\"([^\"]+)\""), Instant.now().truncatedTo(ChronoUnit.SECONDS), moduleUrl, IDP);
		HttpResponse<String> resumed = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/saml2/sp/slo/metaAlias/sp?SAMLResponse=" + encode(redirectBinding(logoutResponse)))));
		assertEquals(302, resumed.statusCode(), resumed.headers() + resumed.body());
		assertEquals(resume, resumed.headers().firstValue("Location").orElseThrow());
	}

	@Test
	void anUnsignedAssertionIsRefused() throws Exception {
		HttpResponse<String> acs = new Browser().postForm(acsUrl, "SAMLResponse=" + encode(Base64.getEncoder().encodeToString(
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
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		String assertionId = "_a-" + System.nanoTime();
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
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) document.getElementsByTagNameNS(ASSERTION_NS, "Assertion").item(0);
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
		var reference = signatures.newReference("#" + assertionId, signatures.newDigestMethod(DigestMethod.SHA256, null),
				List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		var signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
				(C14NMethodParameterSpec) null), signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
		KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
		var keyInfo = keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(idpCertificate))));
		// the signature stands right after the assertion's issuer
		signatures.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(idpKey, assertion,
				assertion.getElementsByTagNameNS(ASSERTION_NS, "Issuer").item(0).getNextSibling()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}

	/**
	 * The Loginapp section of the example configuration on the test's database, its flow
	 * identifying the user by the SAML 2.0 flow SP.
	 */
	private static String config(String jdbcUrl, Path saml2) throws IOException {
		String example = Files.readString(Path.of("example-config/instances/demo/iam-config.yaml"));
		String loginapp = example.substring(example.indexOf("  - id: loginapp\n"));
		loginapp = loginapp.substring(0, loginapp.indexOf("InMemoryStateRepositoryConfig\n") + "InMemoryStateRepositoryConfig\n".length());
		loginapp = loginapp.replaceFirst("    properties:\n", "    properties:\n      samlSettings:\n        ref: loginapp-saml\n      rest:\n        ref: loginapp-rest\n");
		loginapp = loginapp.replaceFirst("            - ref: loginapp-password-step\n", "            - ref: loginapp-saml-sp-step\n");
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: h2-database
				    displayName: H2 Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				""".formatted(jdbcUrl) + loginapp + """
				  - id: loginapp-rest
				    displayName: loginapp-rest
				    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
				  - id: loginapp-saml
				    displayName: Loginapp SAML
				    type: com.taldezo.iam.saml2.application.configuration.SamlConfig
				    properties:
				      samlFlowSpSettings:
				        - pluginList:
				            - ref: loginapp-saml-sp
				      samlFederationConfig:
				        ref: loginapp-saml-federation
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
				      keystore: %1$s/sp.p12
				      keystoreType: pkcs12
				      keystorePasswordFile: %1$s/.storepass
				      keystorePrivateKeyPasswordFile: %1$s/.storepass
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
				  - id: loginapp-saml-sp-entity
				    displayName: Loginapp SAML SP Entity
				    type: com.taldezo.iam.saml2.application.configuration.Saml2SPEntityConfig
				    properties:
				      entityId:
				        ref: loginapp-saml-sp-id
				      metaDataFile: %1$s/sp.xml
				      extendedMetaDataFile: %1$s/sp-extended.xml
				  - id: loginapp-saml-idp-entity
				    displayName: Loginapp SAML Remote IdP Entity
				    type: com.taldezo.iam.saml2.application.configuration.Saml2IDPEntityConfig
				    properties:
				      entityId: %2$s
				      metaDataFile: %1$s/idp.xml
				      extendedMetaDataFile: %1$s/idp-extended.xml
				  - id: loginapp-saml-sp-id
				    displayName: Loginapp SAML SP ID
				    type: com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderIdConfig
				    properties:
				      spEntityId: %3$s
				  - id: loginapp-saml-sp-step
				    displayName: Loginapp SAML SP Step
				    type: com.taldezo.iam.saml2.application.configuration.sp.Saml2UserIdentifyingStepConfig
				    properties:
				      entityId:
				        ref: loginapp-saml-sp-id
				""".formatted(saml2, IDP, SP);
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	private static String keyDescriptor(String cert) {
		return "<KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
				+ cert + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></KeyDescriptor>";
	}

	/**
	 * An RSA signing key made by the JDK's keytool; answers its certificate in base64.
	 */
	private static String keystore(Path keystore, String alias) throws Exception {
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "keystore-pw", "-keypass", "keystore-pw").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			store.load(in, "keystore-pw".toCharArray());
		}
		return Base64.getEncoder().encodeToString(store.getCertificate(alias).getEncoded());
	}

	/**
	 * The HTTP-Redirect binding: raw deflate, then base64.
	 */
	private static String redirectBinding(String xml) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
			deflater.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static String inflated(String redirectValue) throws IOException {
		byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(redirectValue, StandardCharsets.UTF_8));
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/authentication" + path))
				.header("X-Same-Domain", "1");
	}

	/**
	 * A browser with its own session cookie.
	 */
	private record Browser(HttpClient client) {

		Browser() {
			this(HttpClient.newBuilder().cookieHandler(new CookieManager()).build());
		}

		HttpResponse<String> post(String path, String json) throws Exception {
			return send(request(path).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json)));
		}

		HttpResponse<String> postForm(String url, String form) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)));
		}

		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	private static void storeUser(String jdbcUrl) throws Exception {
		String hash = new String(new SHA256HexPasswordHash().getPasswordHash("Alice-Secret-1"), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)")) {
			statement.setString(1, "alice");
			statement.setString(2, hash);
			statement.executeUpdate();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int attempt = 0; attempt < 300 && !condition.getAsBoolean(); attempt++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
