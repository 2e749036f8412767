/*
 * Runs a Loginapp server whose five applications each chain a few steps, and drives their adaptive
 * steps through Browser sessions on the authentication REST paths. A local HttpServer on a free
 * port plays the remote event subscriber. Its URL replaces EVENT_URL in PLUGINS before the server
 * starts, and every path it receives is added to EVENTS. All tests share the server, its two users
 * and EVENTS. Only the "device" application includes the new-device step, so only that test adds
 * events.
 */
package com.taldezo.iam.authentication;

import static com.taldezo.iam.selfservice.LoginappSelfServiceServer.application;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.selfservice.LoginappSelfServiceServer;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adaptive (non-interactive) steps of authentication flows through the Loginapp's
 * authentication REST application: remember-me, SSO ticket, risk assessment by IP range and
 * login from a new device (its event reaches a remote event subscriber that the test plays).
 * Geolocation is not tested: no served Java library writes a GeoIP database.
 */
class LoginappAdaptiveTest {

	@TempDir
	static Path configRoot;

	private static LoginappSelfServiceServer server;
	private static HttpServer eventReceiver;
	/**
	 * The receiver's handler thread writes to it and the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the event
		// URL.
		eventReceiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		eventReceiver.createContext("/events", exchange -> {
			EVENTS.add(exchange.getRequestURI().getPath());
			// 204 with length -1 answers with no body; closing the exchange lets the subscriber's
			// request complete.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		eventReceiver.start();
		// The YAML fragments are indented to sit among the server's own config entries. Each
		// application call pairs the name used in /applications/<name>/access with step ids, and
		// PLUGINS defines the ad- steps they refer to.
		server = new LoginappSelfServiceServer(configRoot, "      eventSettings:\n        ref: ad-events\n", "",
				Set.of("app-device", "app-remember", "app-sso", "app-inside", "app-outside"),
				"      rememberMeConfig:\n        ref: ad-remember-me\n",
				application("device", "loginapp-password-step", "ad-new-device")
				+ application("remember", "ad-remember-identify", "ad-password-remember", "ad-remember-generate")
				+ application("sso", "ad-sso")
				+ application("inside", "loginapp-password-step", "ad-risk-inside", "ad-message-unless-internal")
				+ application("outside", "loginapp-password-step", "ad-risk-outside", "ad-message-unless-internal")
				+ PLUGINS.replace("EVENT_URL", "http://127.0.0.1:" + eventReceiver.getAddress().getPort() + "/events/new-device"));
		// These passwords are the ones login() and the remember-me test send.
		server.storeUser("alice", "Alice-Secret-1");
		server.storeUser("bob", "Bob-Secret-1");
		// Activated once for the whole class, before any test runs.
		server.activate("SSOTickets");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		eventReceiver.stop(0);
	}

	/**
	 * Login from a new device: the event goes out once; the device cookie (sent back as the
	 * browser would over https) makes the next login known.
	 */
	@Test
	void reportsALoginFromANewDeviceOnce() throws Exception {
		// The first login carries no device cookie, so the device is new and one event is sent.
		HttpResponse<String> first = login(server.browser("/rest/public/authentication"), "device", "bob", "Bob-Secret-1");
		// The event arrives on another thread, so the test polls until it is counted.
		TestServer.await(() -> EVENTS.size() == 1);
		// Keeps only the name=value part before the first ";", dropping the cookie attributes,
		// which is what a browser sends back.
		String cookie = first.headers().allValues("Set-Cookie").stream().filter(value -> value.startsWith("AL_LoginFromNewDevice="))
				.findFirst().orElseThrow().split(";")[0];
		// With the cookie the device is known, so this login must send nothing.
		login(server.browser("/rest/public/authentication").withHeader("Cookie", cookie), "device", "bob", "Bob-Secret-1");
		// The absence of an event cannot be awaited, so the test waits a fixed second before
		// checking that the count is still 1.
		Thread.sleep(1000);
		assertEquals(1, EVENTS.size(), EVENTS.toString());
		// A fresh browser without the cookie counts as a new device again, which gives a second
		// event.
		login(server.browser("/rest/public/authentication"), "device", "bob", "Bob-Secret-1");
		TestServer.await(() -> EVENTS.size() == 2);
	}

	/**
	 * Remember-me, activated by the user at the password step: its cookie lets a later session in
	 * without the password; a forged one does not, and without activation no cookie is issued.
	 */
	@Test
	void remembersTheUser() throws Exception {
		Browser notActivated = server.browser("/rest/public/authentication");
		// The flow has not passed its steps yet, so access is refused with 401.
		assertEquals(401, notActivated.post("/applications/remember/access", "{}").statusCode());
		HttpResponse<String> plain = notActivated.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		// Without the dynamic activation, the password check succeeds but sets no RememberMe
		// cookie.
		assertTrue(plain.headers().allValues("Set-Cookie").stream().noneMatch(value -> value.startsWith("RememberMe=")), plain.headers().toString());

		Browser first = server.browser("/rest/public/authentication");
		assertEquals(401, first.post("/applications/remember/access", "{}").statusCode());
		// "remember" is the step id that ad-remember-id gives the token step and that
		// ad-activate-remember targets, so this turns on token generation for this session.
		assertEquals(200, first.post("/dynamic-steps/remember/activate", "").statusCode());
		HttpResponse<String> checked = first.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, checked.statusCode(), checked.body());
		String cookie = checked.headers().allValues("Set-Cookie").stream().filter(value -> value.startsWith("RememberMe="))
				.findFirst().orElseThrow().split(";")[0];

		// An unknown cookie value identifies no one, so access stays at 401.
		HttpResponse<String> forged = server.browser("/rest/public/authentication").withHeader("Cookie", "RememberMe=forged")
				.post("/applications/remember/access", "{}");
		assertEquals(401, forged.statusCode(), forged.body());
		// A new session with only the cookie: the identify step finds alice, and the password step
		// is skipped by its user-identified condition.
		Browser later = server.browser("/rest/public/authentication").withHeader("Cookie", cookie);
		HttpResponse<String> remembered = later.post("/applications/remember/access", "{}");
		assertEquals(200, remembered.statusCode(), remembered.body());
		// The session's page names alice, showing whom the cookie identified.
		assertTrue(later.get("/").body().contains("alice"));
	}

	/** An SSO ticket in its cookie identifies the user; without a ticket the step refuses. */
	@Test
	void acceptsAnSsoTicket() throws Exception {
		HttpResponse<String> without = server.browser("/rest/public/authentication").post("/applications/sso/access", "{}");
		assertEquals(403, without.statusCode(), without.body());
		// With no AdTicket cookie the step refuses with 403 and names the missing token.
		assertTrue(without.body().contains("SSO_TOKEN_MISSING"), without.body());
		Browser browser = server.browser("/rest/public/authentication")
				.withHeader("Cookie", "AdTicket=" + URLEncoder.encode("username=alice;", StandardCharsets.UTF_8));
		HttpResponse<String> access = browser.post("/applications/sso/access", "{}");
		assertEquals(200, access.statusCode(), access.body());
		assertTrue(browser.get("/").body().contains("alice"));
	}

	/** Risk by IP range: a client inside the range is spared the message, one outside must acknowledge it. */
	@Test
	void assessesTheRiskByIpRange() throws Exception {
		assertFalse(login(server.browser("/rest/public/authentication"), "inside", "alice", "Alice-Secret-1").body().contains("nextAuthStep"));
		String outside = login(server.browser("/rest/public/authentication"), "outside", "alice", "Alice-Secret-1").body();
		assertTrue(outside.contains("MESSAGE_ACKNOWLEDGMENT_REQUIRED"), outside);
	}

	/**
	 * Access must first fail with 401 before the password step passes; the password check response
	 * is returned so callers can read its headers and body.
	 */
	private static HttpResponse<String> login(Browser browser, String application, String username, String password) throws Exception {
		assertEquals(401, browser.post("/applications/" + application + "/access", "{}").statusCode());
		HttpResponse<String> checked = browser.post("/password/check",
				"{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
		assertEquals(200, checked.statusCode(), checked.body());
		return checked;
	}

	/**
	 * Step and plugin entries that the applications and each other refer to by id; EVENT_URL is a
	 * placeholder that start() replaces with the receiver's address. The remember-me password step
	 * skips itself once a user is identified and can dynamically activate the token step. Both
	 * risk steps tag a range match "internal", and the message step skips on that tag.
	 */
	private static final String PLUGINS = """
			  - id: ad-events
			    displayName: Event Settings
			    type: com.taldezo.iam.login.application.configuration.event.LoginappEventSettingsConfig
			    properties:
			      eventSubscribers:
			        - pluginList:
			            - ref: ad-new-device-subscriber
			  - id: ad-new-device-subscriber
			    displayName: New Device Subscriber
			    type: com.taldezo.iam.login.application.configuration.event.LoginappRemoteEventSubscriberConfig
			    properties:
			      url: EVENT_URL
			      event:
			        ref: ad-new-device-event
			      httpClient:
			        ref: ad-http-client
			  - id: ad-new-device-event
			    displayName: New Device Event
			    type: com.taldezo.iam.authentication.application.configuration.newdevice.LoggedInFromNewDeviceEventConfig
			  - id: ad-http-client
			    displayName: HTTP Client
			    type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig
			  - id: ad-new-device
			    displayName: New Device Step
			    type: com.taldezo.iam.authentication.application.configuration.newdevice.LoginFromNewDeviceStepConfig
			    properties:
			      cookieSettings:
			        ref: ad-new-device-cookie
			  - id: ad-new-device-cookie
			    displayName: New Device Cookie
			    type: com.taldezo.iam.flow.shared.application.configuration.newdevice.NewDeviceCookieConfig
			    properties:
			      key: MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=
			  - id: ad-remember-me
			    displayName: Remember-Me Settings
			    type: com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig
			    properties:
			      repository:
			        ref: ad-remember-me-repository
			  - id: ad-remember-me-repository
			    displayName: Remember-Me Repository
			    type: com.taldezo.iam.common.application.configuration.rememberme.RememberMeRepositoryConfig
			    properties:
			      sqlDataSource:
			        ref: h2-database
			  - id: ad-remember-identify
			    displayName: Remember-Me Identification
			    type: com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeUserIdentifyingStepConfig
			  - id: ad-remember-generate
			    displayName: Remember-Me Token
			    type: com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeTokenGeneratingStepConfig
			    properties:
			      stepId:
			        ref: ad-remember-id
			  - id: ad-remember-id
			    displayName: Step ID remember
			    type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig
			    properties:
			      id: remember
			  - id: ad-password-remember
			    displayName: Password with Remember-Me
			    type: com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig
			    properties:
			      passwordRepository:
			        ref: loginapp-passwords
			      skipCondition:
			        ref: ad-identified
			      dynamicStepActivations:
			        - pluginList:
			            - ref: ad-activate-remember
			  - id: ad-activate-remember
			    displayName: Activate Remember-Me
			    type: com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig
			    properties:
			      targetStepId:
			        ref: ad-remember-id
			  - id: ad-identified
			    displayName: User Identified
			    type: com.taldezo.iam.flow.shared.application.configuration.condition.UserIdentifiedConditionConfig
			  - id: ad-sso
			    displayName: SSO Ticket
			    type: com.taldezo.iam.authentication.application.configuration.sso.SsoTicketIdentifyingStepConfig
			    properties:
			      ticketExtractors:
			        - pluginList:
			            - ref: ad-sso-cookie
			      ticketDecoder:
			        ref: ad-plain-ticket
			      acceptedSsoTicketRepository:
			        ref: ad-accepted-tickets
			  - id: ad-sso-cookie
			    displayName: SSO Ticket Cookie
			    type: com.taldezo.iam.common.application.configuration.sso.SsoCookieTicketExtractorConfig
			    properties:
			      cookieName: AdTicket
			  - id: ad-plain-ticket
			    displayName: Plain Ticket
			    type: com.taldezo.iam.core.misc.util.ticket.codec.PlainTicketDecoder
			  - id: ad-accepted-tickets
			    displayName: Accepted Tickets
			    type: com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig
			  - id: ad-risk-inside
			    displayName: Risk Inside
			    type: com.taldezo.iam.authentication.application.configuration.risk.RiskAssessmentStepConfig
			    properties:
			      riskExtractorConfigs:
			        - pluginList:
			            - ref: ad-range-local
			  - id: ad-risk-outside
			    displayName: Risk Outside
			    type: com.taldezo.iam.authentication.application.configuration.risk.RiskAssessmentStepConfig
			    properties:
			      riskExtractorConfigs:
			        - pluginList:
			            - ref: ad-range-private
			  - id: ad-range-local
			    displayName: Loopback Range
			    type: com.taldezo.iam.authentication.application.configuration.risk.extractor.ip.IPAddressRangeRiskExtractorFlowConfig
			    properties:
			      ipRanges: [{valueList: [127.0.0.0/8]}]
			      tagsOnMatch:
			        - pluginList:
			            - ref: ad-internal
			  - id: ad-range-private
			    displayName: Private Range
			    type: com.taldezo.iam.authentication.application.configuration.risk.extractor.ip.IPAddressRangeRiskExtractorFlowConfig
			    properties:
			      ipRanges: [{valueList: [10.0.0.0/8]}]
			      tagsOnMatch:
			        - pluginList:
			            - ref: ad-internal
			  - id: ad-internal
			    displayName: Internal Tag
			    type: com.taldezo.iam.flow.application.configuration.tag.TagConfigImpl
			    properties:
			      name: internal
			  - id: ad-message-unless-internal
			    displayName: Message unless internal
			    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
			    properties:
			      messageId: ad.external
			      skipCondition:
			        ref: ad-internal-condition
			  - id: ad-internal-condition
			    displayName: Internal Condition
			    type: com.taldezo.iam.flow.application.configuration.selection.condition.TagConditionConfig
			    properties:
			      tag:
			        ref: ad-internal
			""";
}
