/*
 * Starts one shared LoginappSelfServiceServer on a temporary config directory, with plugins that
 * define a self-registration flow and a public self-service flow. The self-registration flow has
 * id "register" and one no-operation step. The public self-service flow has id "forgot" and one
 * identify step. The plugins also define a UI for each flow, and the UI of "forgot" names the
 * "register" flow as its completion target. The server is built and activated once in start and
 * closed once in stop. The single test asks for the completion page of a flow that has a UI and of
 * one that has none.
 */
package com.taldezo.iam.userselfreg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.selfservice.LoginappSelfServiceServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * User self-registration as far as this code holds it: the Loginapp takes the
 * self-registration flows and their UIs into its configuration, and a public self-service flow
 * that completes leads the user into a registration flow. The registration REST endpoints and
 * their flow wiring are not part of this code.
 */
class LoginappRegistrationTest {

	/**
	 * Because the field is static, JUnit creates this directory once for the whole class, and it
	 * must exist before start uses it as the server's config root.
	 */
	@TempDir
	static Path configRoot;

	/**
	 * Shared by every test in the class; it is assigned only in start.
	 */
	private static LoginappSelfServiceServer server;

	@BeforeAll
	static void start() throws Exception {
		// Every ref in this text block must match an id in PLUGINS. The closing delimiter sets the
		// stripped margin, so each line keeps its six leading spaces. PLUGINS is a constant text
		// block, so it is already set when this runs.
		server = new LoginappSelfServiceServer(configRoot, """
				      selfRegFlows:
				        ref: reg-flows
				      publicSelfServiceFlows:
				        ref: reg-pss-flows
				      ui:
				        ref: reg-ui
				      rest:
				        ref: reg-rest
				""", "", Set.of(), PLUGINS);
		// Activation runs in the same @BeforeAll as construction, so it comes before any request
		// the test makes.
		server.activate("SelfRegistration");
	}

	@AfterAll
	static void stop() throws Exception {
		// Runs once after the last test and releases the shared server.
		server.close();
	}

	/** A completed public self-service flow redirects to the registration flow; a flow without UI is refused. */
	@Test
	void leadsFromACompletedFlowIntoRegistration() throws Exception {
		// Both requests below go through this one browser, which was created for the public
		// self-service base path.
		Browser browser = server.browser("/rest/public/self-service");
		// "forgot" is the flowId of reg-forgot-id. Its UI, reg-forgot-ui, has reg-to-registration
		// as its completion target, and that target points at reg-flow-id.
		HttpResponse<String> completed = browser.get("/ui/on-completed/forgot");
		assertEquals(200, completed.statusCode(), completed.body());
		// "register" is the flowId in reg-flow-id, so renaming that id also means changing this
		// expected path. The body is passed as the failure message so that the server's answer is
		// shown when the check fails.
		assertTrue(completed.body().contains("/registration/select/flow/register"), completed.body());
		// reg-pss-uis lists a UI only for "forgot", so "other" has no UI and a 400 is expected.
		HttpResponse<String> noUi = browser.get("/ui/on-completed/other");
		assertEquals(400, noUi.statusCode(), noUi.body());
	}

	/**
	 * reg-flow-id is shared by the registration flow, its UI and the redirect target, so all three
	 * name the same flow "register". reg-forgot-id is shared in the same way by the forgot flow
	 * and its UI. Each line keeps two leading spaces after the margin is stripped.
	 */
	private static final String PLUGINS = """
			  - id: reg-rest
			    displayName: REST Settings
			    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
			  - id: reg-flows
			    displayName: Self-Registration Flows
			    type: com.taldezo.iam.userselfreg.application.configuration.FlowBasedUserSelfRegRestConfig
			    properties:
			      defaultFlow:
			        ref: reg-flow
			  - id: reg-flow
			    displayName: Registration Flow
			    type: com.taldezo.iam.userselfreg.application.configuration.flow.UserSelfRegFlowConfig
			    properties:
			      flowId:
			        ref: reg-flow-id
			      steps:
			        - pluginList:
			            - ref: reg-nothing
			  - id: reg-flow-id
			    displayName: Flow ID register
			    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
			    properties:
			      flowId: register
			  - id: reg-nothing
			    displayName: No Operation
			    type: com.taldezo.iam.flow.shared.application.configuration.step.NoOperationStepConfig
			  - id: reg-pss-flows
			    displayName: Public Self-Service Flows
			    type: com.taldezo.iam.publicselfservice.application.configuration.PublicSelfServiceFlowsConfig
			    properties:
			      flows:
			        - pluginList:
			            - ref: reg-forgot
			  - id: reg-forgot
			    displayName: Forgot Flow
			    type: com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig
			    properties:
			      flowId:
			        ref: reg-forgot-id
			      restrictions:
			        ref: reg-restrictions
			      steps:
			        - pluginList:
			            - ref: reg-identify
			  - id: reg-forgot-id
			    displayName: Flow ID forgot
			    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
			    properties:
			      flowId: forgot
			  - id: reg-restrictions
			    displayName: Restrictions
			    type: com.taldezo.iam.publicselfservice.application.configuration.restrictions.DefaultPasswordResetRestrictionsConfig
			  - id: reg-identify
			    displayName: Identify
			    type: com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserIdentifyingStepConfig
			  - id: reg-ui
			    displayName: Loginapp UI
			    type: com.taldezo.iam.login.rest.application.configuration.ui.LoginappUiConfig
			    properties:
			      userSelfRegUi:
			        ref: reg-registration-uis
			      publicSelfServiceUi:
			        ref: reg-pss-uis
			  - id: reg-registration-uis
			    displayName: Registration UIs
			    type: com.taldezo.iam.userselfreg.application.configuration.ui.UserSelfRegUiConfigs
			    properties:
			      flowUis:
			        - pluginList:
			            - ref: reg-registration-ui
			  - id: reg-registration-ui
			    displayName: Registration UI
			    type: com.taldezo.iam.userselfreg.application.configuration.ui.UserSelfRegUiConfig
			    properties:
			      flowId:
			        ref: reg-flow-id
			  - id: reg-pss-uis
			    displayName: Public Self-Service UIs
			    type: com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfigs
			    properties:
			      flowUis:
			        - pluginList:
			            - ref: reg-forgot-ui
			  - id: reg-forgot-ui
			    displayName: Forgot UI
			    type: com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfig
			    properties:
			      flowId:
			        ref: reg-forgot-id
			      completionTarget:
			        ref: reg-to-registration
			  - id: reg-to-registration
			    displayName: To Registration
			    type: com.taldezo.iam.userselfreg.application.configuration.ui.UserSelfRegFlowRedirectTargetConfig
			    properties:
			      flowId:
			        ref: reg-flow-id
			""";
}
