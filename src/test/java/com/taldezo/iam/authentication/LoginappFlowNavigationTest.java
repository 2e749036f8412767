/*
 * Exercises flow navigation through the authentication REST API of one LoginappSelfServiceServer
 * shared by all tests. Three applications, goto, select and migrate, each run the password step
 * and then steps defined in PLUGINS. start() prepares users in different states: alice with secret
 * questions enabled, bob with MATRIX as next authentication method, and carol untouched. Every
 * test enters through loggedIn(), which opens an application and passes the password, so the next
 * call addresses the first step after it. The database is shared, so what one test stores for a
 * user, such as alice's accepted terms or her email, stays for the tests after it.
 */
package com.taldezo.iam.authentication;

import static com.taldezo.iam.selfservice.LoginappSelfServiceServer.application;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * Flow navigation (interactive goto, dynamic step activation, selection, migration, abort)
 * and the in-flow steps (terms of service, user data edit, secret questions set-up), through the
 * Loginapp's authentication REST application.
 */
class LoginappFlowNavigationTest {

	/**
	 * The field is static, so one directory serves the whole class as the server's configuration
	 * root.
	 */
	@TempDir
	static Path configRoot;

	private static LoginappSelfServiceServer server;

	@BeforeAll
	static void start() throws Exception {
		// The first fragment adds a rest reference to nav-rest, which PLUGINS defines. The second
		// sets the user store's columns for the next and current authentication method, the
		// migration date and the secret questions flag, together with the two context data columns
		// from PLUGINS. The last text lists the three applications, then PLUGINS, then the token
		// settings.
		server = new LoginappSelfServiceServer(configRoot, "      rest:\n        ref: nav-rest\n", """
				      colNextAuthMethod: next_auth_method
				      colAuthMethod: auth_method
				      colAuthMigrationDate: auth_migration_date
				      colSecretQuestionsEnabled: secret_questions_enabled
				      contextDataColumns:
				        - pluginList:
				            - ref: nav-email-column
				            - ref: nav-tos-column
				""", Set.of("app-goto", "app-select", "app-migrate"),
				application("goto", "loginapp-password-step", "nav-tos", "nav-extra", "nav-ack")
				+ application("select", "loginapp-password-step", "nav-selection")
				+ application("migrate", "loginapp-password-step", "nav-migration") + PLUGINS + LoginappSelfServiceServer.TOKENS);
		// The column is added before any user is stored. nav-terms keeps the accepted tag in the
		// user property disclaimer_tag, which nav-tos-column maps, and IF NOT EXISTS makes the
		// statement harmless when the column is already there.
		server.update("ALTER TABLE medusa_user ADD COLUMN IF NOT EXISTS disclaimer_tag VARCHAR(200)");
		server.storeUser("alice", "Alice-Secret-1");
		server.storeUser("bob", "Bob-Secret-1");
		server.storeUser("carol", "Carol-Secret-1");
		// Only alice gets secret questions enabled.
		server.update("UPDATE medusa_user SET secret_questions_enabled = 1 WHERE username = 'alice'");
		// MATRIX equals the targetAuthMethod of nav-migrate-matrix, which is the option the
		// migration step offers bob.
		server.update("UPDATE medusa_user SET next_auth_method = 'MATRIX', email = 'bob@example.com' WHERE username = 'bob'");
		server.activate("TermsOfServices", "UserProfileSelfService");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** Goto from the terms of service to a later step; an unknown goto target is refused. */
	@Test
	void jumpsToAGotoTarget() throws Exception {
		// carol is the user here. She has accepted no terms, so after her password the flow stands
		// on the terms of service step, and the goto targets come from that step.
		Browser browser = loggedIn("goto", "carol", "Carol-Secret-1");
		HttpResponse<String> targets = browser.post("/goto-targets/retrieve", "");
		assertEquals(200, targets.statusCode(), targets.body());
		// ack is the id that nav-ack-id defines, and it is the only interactive goto target of
		// nav-tos.
		assertTrue(targets.body().contains("ack"), targets.body());
		// A target id that the current step does not configure is refused with 400.
		HttpResponse<String> unknown = browser.post("/goto-targets/nowhere/goto", "");
		assertEquals(400, unknown.statusCode(), unknown.body());
		// The jump passes over the terms and the extra step and lands on nav-ack, which asks for
		// acknowledgement of message nav.ack.
		HttpResponse<String> jumped = browser.post("/goto-targets/ack/goto", "");
		assertEquals(200, jumped.statusCode(), jumped.body());
		assertTrue(jumped.body().contains("MESSAGE_ACKNOWLEDGMENT_REQUIRED") && jumped.body().contains("nav.ack"), jumped.body());
	}

	/** Terms of service accepted after a step was activated dynamically: that step runs next; the accepted terms are not asked again. */
	@Test
	void acceptsTheTermsAfterActivatingAStep() throws Exception {
		Browser browser = loggedIn("goto", "alice", "Alice-Secret-1");
		// The terms step offers extra through nav-activate-extra, whose target is the step id
		// extra.
		HttpResponse<String> dynamic = browser.post("/dynamic-steps/retrieve", "");
		assertEquals(200, dynamic.statusCode(), dynamic.body());
		assertTrue(dynamic.body().contains("extra"), dynamic.body());
		// Activation has to come before acceptance, because nav-extra has requiresActivation true
		// and would not run otherwise.
		assertEquals(200, browser.post("/dynamic-steps/extra/activate", "").statusCode());
		HttpResponse<String> terms = browser.post("/terms-of-services/retrieve", "");
		assertEquals(200, terms.statusCode(), terms.body());
		assertTrue(terms.body().contains("Be nice"), terms.body());
		// Accepting the terms stores the tag TOS-1 and moves the flow to the activated extra step,
		// message nav.extra.
		HttpResponse<String> accepted = browser.post("/terms-of-services/accept-retrieved", "");
		assertEquals(200, accepted.statusCode(), accepted.body());
		assertTrue(accepted.body().contains("nav.extra"), accepted.body());
		// Acknowledging the extra message moves the flow on to the ack step.
		HttpResponse<String> extra = browser.post("/message/acknowledge", "");
		assertTrue(extra.body().contains("nav.ack"), extra.body());
		// After the last step, the body carries no nextAuthStep.
		HttpResponse<String> done = browser.post("/message/acknowledge", "");
		assertEquals(200, done.statusCode(), done.body());
		assertFalse(done.body().contains("nextAuthStep"), done.body());
		// In a new flow the stored tag means the terms are not asked again, so the terms resource
		// is refused with 400 because the flow is not on that step.
		HttpResponse<String> again = loggedIn("goto", "alice", "Alice-Secret-1").post("/terms-of-services/retrieve", "");
		assertEquals(400, again.statusCode(), again.body());
	}

	/** Selection of a subflow: user data edit; an unknown option is refused. */
	@Test
	void selectsASubflowAndEditsUserData() throws Exception {
		// In the select application the selection step follows the password. With
		// autoSelectOnlyOption false, the options are listed and not chosen automatically.
		Browser browser = loggedIn("select", "alice", "Alice-Secret-1");
		HttpResponse<String> options = browser.post("/selection/options/retrieve", "");
		assertEquals(200, options.statusCode(), options.body());
		// Both options use the always-true condition nav-always, so both are listed.
		assertTrue(options.body().contains("\"DATA\"") && options.body().contains("\"QUESTIONS\""), options.body());
		// An option name that is not configured is refused with 400.
		assertEquals(400, browser.post("/selection/options/nothing/select", "").statusCode());
		HttpResponse<String> selected = browser.post("/selection/options/DATA/select", "");
		assertEquals(200, selected.statusCode(), selected.body());
		// DATA runs nav-data, whose single item is email; a value that is not an email address is
		// refused with 400, and a valid one is accepted.
		HttpResponse<String> invalid = browser.post("/data/edit", "{\"email\":\"not an address\"}");
		assertEquals(400, invalid.statusCode(), invalid.body());
		assertEquals(200, browser.post("/data/edit", "{\"email\":\"alice@example.com\"}").statusCode());
		// continue leaves the edit step, and since it is the option's only step, the flow ends.
		HttpResponse<String> done = browser.post("/data/continue", "");
		assertEquals(200, done.statusCode(), done.body());
		assertFalse(done.body().contains("nextAuthStep"), done.body());
	}

	/** Secret questions set up in a selected subflow, one answer at a time; a too short answer is refused. */
	@Test
	void setsUpSecretQuestions() throws Exception {
		Browser browser = loggedIn("select", "alice", "Alice-Secret-1");
		// QUESTIONS runs nav-questions, which offers three question keys and needs
		// numberOfQuestions 2 answers.
		assertEquals(200, browser.post("/selection/options/QUESTIONS/select", "").statusCode());
		HttpResponse<String> status = browser.post("/secret-questions/status/retrieve", "");
		assertEquals(200, status.statusCode(), status.body());
		assertTrue(status.body().contains("nav.question.pet"), status.body());
		HttpResponse<String> first = browser.post("/secret-questions/provision", "{\"answers\":{\"nav.question.pet\":\"Rex\"}}");
		assertEquals(200, first.statusCode(), first.body());
		// After one of the two required answers, missingAnswers is 1.
		assertTrue(first.body().contains("\"missingAnswers\":1"), first.body());
		// The one-letter answer is refused as too short with 400. The pet answer given before
		// still counts, because the next call supplies only the city and completes the flow.
		HttpResponse<String> tooShort = browser.post("/secret-questions/provision", "{\"answers\":{\"nav.question.city\":\"B\"}}");
		assertEquals(400, tooShort.statusCode(), tooShort.body());
		HttpResponse<String> provisioned = browser.post("/secret-questions/provision", "{\"answers\":{\"nav.question.city\":\"Bern\"}}");
		assertEquals(200, provisioned.statusCode(), provisioned.body());
		assertFalse(provisioned.body().contains("nextAuthStep"), provisioned.body());
	}

	/** Migration offered to a user with a next authentication method: skipped once, then taken and the flow aborted. */
	@Test
	void offersAMigrationAndAborts() throws Exception {
		// bob has MATRIX as his next authentication method, so the migrate application shows him
		// the migration step after his password.
		Browser rejecting = loggedIn("migrate", "bob", "Bob-Secret-1");
		HttpResponse<String> options = rejecting.post("/migration/options/retrieve", "");
		assertEquals(200, options.statusCode(), options.body());
		// MATRIX is the only option configured in nav-migration.
		assertTrue(options.body().contains("MATRIX"), options.body());
		// Skipping answers 200, and the second session below can still select the option.
		HttpResponse<String> skipped = rejecting.post("/migration/options/skip", "");
		assertEquals(200, skipped.statusCode(), skipped.body());

		Browser migrating = loggedIn("migrate", "bob", "Bob-Secret-1");
		// Selecting MATRIX runs the option's steps, here the nav.migrate message.
		HttpResponse<String> selected = migrating.post("/migration/options/MATRIX/select", "");
		assertEquals(200, selected.statusCode(), selected.body());
		assertTrue(selected.body().contains("nav.migrate"), selected.body());
		// A DELETE on /flow aborts the flow and answers 204.
		assertEquals(204, migrating.send(migrating.request("/flow").DELETE()).statusCode());
		// With the flow gone, acknowledging its message is refused with 400.
		assertEquals(400, migrating.post("/message/acknowledge", "").statusCode());
	}

	/**
	 * Opens the application and expects 401, then checks the password and expects 200. The
	 * returned browser stands on the step after the password, since all three applications start
	 * with loginapp-password-step.
	 */
	private static Browser loggedIn(String application, String username, String password) throws Exception {
		Browser browser = server.browser("/rest/public/authentication");
		assertEquals(401, browser.post("/applications/" + application + "/access", "{}").statusCode());
		HttpResponse<String> checked = browser.post("/password/check",
				"{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
		assertEquals(200, checked.statusCode(), checked.body());
		return browser;
	}

	/**
	 * The steps are linked through step ids. nav-tos-id, nav-extra-id and nav-ack-id name the
	 * steps tos, extra and ack, and the goto target and the dynamic activation refer to those ids
	 * rather than to plugin ids. nav-extra runs only after activation, nav-migrate-message has no
	 * step id, and nav-question-settings refers to token-data, which this text does not define.
	 */
	private static final String PLUGINS = """
			  - id: nav-rest
			    displayName: REST Settings
			    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
			  - id: nav-email-column
			    displayName: Email
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
			    properties:
			      contextDataName:
			        ref: nav-email-name
			  - id: nav-email-name
			    displayName: Email Name
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
			    properties:
			      contextDataName: email
			  - id: nav-tos-column
			    displayName: Disclaimer
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
			    properties:
			      contextDataName:
			        ref: nav-tos-name
			  - id: nav-tos-name
			    displayName: Disclaimer Name
			    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
			    properties:
			      contextDataName: disclaimer_tag
			  - id: nav-tos
			    displayName: Terms of Service Step
			    type: com.taldezo.iam.flow.shared.application.configuration.termsofservice.TermsOfServiceStepConfig
			    properties:
			      stepId:
			        ref: nav-tos-id
			      termsOfServices:
			        - pluginList:
			            - ref: nav-terms
			      interactiveGotoTargets:
			        - pluginList:
			            - ref: nav-goto-ack
			      dynamicStepActivations:
			        - pluginList:
			            - ref: nav-activate-extra
			  - id: nav-terms
			    displayName: Terms
			    type: com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig
			    properties:
			      tag: TOS-1
			      userPropertyName: disclaimer_tag
			      disclaimerTexts:
			        - pluginList:
			            - ref: nav-terms-en
			  - id: nav-terms-en
			    displayName: Terms English
			    type: com.taldezo.iam.common.application.configuration.termsofservice.DisclaimerTextConfig
			    properties:
			      language: en
			      text: Be nice.
			  - id: nav-goto-ack
			    displayName: Goto Ack
			    type: com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig
			    properties:
			      targetStepId:
			        ref: nav-ack-id
			  - id: nav-activate-extra
			    displayName: Activate Extra
			    type: com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig
			    properties:
			      targetStepId:
			        ref: nav-extra-id
			  - id: nav-tos-id
			    displayName: Step ID tos
			    type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig
			    properties:
			      id: tos
			  - id: nav-extra-id
			    displayName: Step ID extra
			    type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig
			    properties:
			      id: extra
			  - id: nav-ack-id
			    displayName: Step ID ack
			    type: com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig
			    properties:
			      id: ack
			  - id: nav-extra
			    displayName: Extra Message
			    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
			    properties:
			      messageId: nav.extra
			      requiresActivation: true
			      stepId:
			        ref: nav-extra-id
			  - id: nav-ack
			    displayName: Ack Message
			    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
			    properties:
			      messageId: nav.ack
			      stepId:
			        ref: nav-ack-id
			  - id: nav-selection
			    displayName: Selection
			    type: com.taldezo.iam.flow.shared.application.configuration.selection.SelectionStepConfig
			    properties:
			      autoSelectOnlyOption: false
			      availableOptions:
			        - pluginList:
			            - ref: nav-option-data
			            - ref: nav-option-questions
			  - id: nav-option-data
			    displayName: Option Data
			    type: com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig
			    properties:
			      name: DATA
			      condition:
			        ref: nav-always
			      steps:
			        - pluginList:
			            - ref: nav-data
			  - id: nav-option-questions
			    displayName: Option Questions
			    type: com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig
			    properties:
			      name: QUESTIONS
			      condition:
			        ref: nav-always
			      steps:
			        - pluginList:
			            - ref: nav-questions
			  - id: nav-always
			    displayName: Always
			    type: com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysTrueConditionConfig
			  - id: nav-data
			    displayName: User Data Edit
			    type: com.taldezo.iam.flow.shared.application.configuration.step.UserDataEditStepConfig
			    properties:
			      userDataItems:
			        - pluginList:
			            - ref: nav-email-item
			  - id: nav-email-item
			    displayName: Email Item
			    type: com.taldezo.iam.flow.shared.application.configuration.item.EmailItemDefinitionConfig
			  - id: nav-questions
			    displayName: Secret Questions Set-up
			    type: com.taldezo.iam.authentication.application.configuration.secretquestions.SecretQuestionsProvisioningStepConfig
			    properties:
			      secretQuestionsSettings:
			        ref: nav-question-settings
			  - id: nav-question-settings
			    displayName: Secret Questions
			    type: com.taldezo.iam.common.application.configuration.secretquestion.BasicSecretQuestionSettings
			    properties:
			      questionResourceKeys: [{valueList: [nav.question.pet, nav.question.city, nav.question.school]}]
			      numberOfQuestions: 2
			      tokenDataProvider:
			        ref: token-data
			  - id: nav-migration
			    displayName: Migration Selection
			    type: com.taldezo.iam.authentication.application.configuration.migration.MigrationSelectionStepConfig
			    properties:
			      availableOptions:
			        - pluginList:
			            - ref: nav-migrate-matrix
			  - id: nav-migrate-matrix
			    displayName: Migrate to Matrix
			    type: com.taldezo.iam.authentication.application.configuration.migration.SimpleMigrationSelectionOptionConfig
			    properties:
			      targetAuthMethod: MATRIX
			      steps:
			        - pluginList:
			            - ref: nav-migrate-message
			  - id: nav-migrate-message
			    displayName: Migration Message
			    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
			    properties:
			      messageId: nav.migrate
			""";
}
