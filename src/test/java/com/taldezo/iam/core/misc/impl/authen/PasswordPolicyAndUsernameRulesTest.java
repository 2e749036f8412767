/*
 * Loads password-policy and username-transformer plugins from YAML text through PluginConfigs.load
 * and checks their outcomes; each load names the entry to return, and the other entries are
 * reached from it by ref. The policy test calls the four validation entry points with the same
 * user and identity hash. The types helper reduces each result to its violation classes in order,
 * so both the count and the order of violations are asserted. The transformer test chains two
 * transformers in both orders to show what the stop flag does and what a non-matching last step
 * does.
 */
package com.taldezo.iam.core.misc.impl.authen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.result.PasswordBlacklistViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordRequiredCharViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordSameAsOldViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordTooShortViolation;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.SimplePersistentUserWithPassword;
import com.taldezo.iam.core.misc.util.password.hash.IdentityPasswordHash;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the core services that logins and password changes rest on, configured as an administrator does. */
class PasswordPolicyAndUsernameRulesTest {

	/**
	 * JUnit injects a fresh temporary directory for each test, and every PluginConfigs.load call
	 * receives it.
	 */
	@TempDir
	Path dir;

	@Test
	void passwordPolicyAppliesMandatoryChecksAndAMinimumOfOptionalOnes() throws Exception {
		// Every check under policyChecks must pass; of the three optional character checks at
		// least two must pass, as minimumPassedOptionalChecks sets.
		CustomizablePasswordPolicy policy = PluginConfigs.load(dir, """
				  - id: policy
				    displayName: Policy
				    type: com.taldezo.iam.core.misc.impl.authen.CustomizablePasswordPolicy
				    properties:
				      minimumPassedOptionalChecks: "2"
				      policyChecks:
				        - pluginList:
				            - ref: length
				            - ref: userdata
				            - ref: old
				      optionalPolicyChecks:
				        - pluginList:
				            - ref: digit
				            - ref: upper
				            - ref: special
				  - {id: length, displayName: Length, type: com.taldezo.iam.core.misc.impl.authen.PwdPolicyLengthCheck,
				     properties: {minRequiredLength: "8", maxAllowedLength: "64"}}
				  - {id: userdata, displayName: User Data, type: com.taldezo.iam.core.misc.impl.authen.PwdPolicyUserDataBlacklistCheck,
				     properties: {checkUserName: "true", ignoreCase: "true", comparisonStrategy: CONTAINS}}
				  - {id: old, displayName: Old, type: com.taldezo.iam.core.misc.impl.authen.PwdPolicyEqualsOldCheck}
				  - {id: digit, displayName: Digit, type: com.taldezo.iam.core.misc.impl.authen.PwdPolicyRequiredCharsCheck,
				     properties: {patterns: [{valueList: ["[0-9]"]}]}}
				  - {id: upper, displayName: Upper, type: com.taldezo.iam.core.misc.impl.authen.PwdPolicyRequiredCharsCheck,
				     properties: {patterns: [{valueList: ["[A-Z]"]}]}}
				  - {id: special, displayName: Special, type: com.taldezo.iam.core.misc.impl.authen.PwdPolicyRequiredCharsCheck,
				     properties: {patterns: [{valueList: ["[^A-Za-z0-9]"]}]}}
				""", "policy");
		// The user alice has no roles and no password hash; her name is what the user-data
		// blacklist check compares against.
		var user = AuthUserBeanImpl.convert(new SimplePersistentUserWithPassword("alice", null, null));
		var hash = new IdentityPasswordHash();

		// Winter-sun has 10 characters, and its upper-case W and hyphen pass two optional checks,
		// so the missing digit is tolerated and there are no violations.
		assertEquals(List.of(), types(policy.validatePasswordOnVoluntaryChange("Winter-sun", "old", hash, user)));
		// Short has 5 characters, fewer than 8, so the length check fails; only the upper-case
		// check passes, so the digit and special checks are reported too, after the mandatory
		// violation.
		assertEquals(List.of(PasswordTooShortViolation.class, PasswordRequiredCharViolation.class, PasswordRequiredCharViolation.class),
				types(policy.validatePasswordOnResetByUser("Short", hash, user)));
		// Sh0rt- passes all three optional checks, which leaves only the length violation.
		assertEquals(List.of(PasswordTooShortViolation.class), types(policy.validatePasswordOnResetByUser("Sh0rt-", hash, user)));
		// winterwind1 has a digit but neither an upper-case letter nor a special character.
		assertEquals(List.of(PasswordRequiredCharViolation.class, PasswordRequiredCharViolation.class),
				types(policy.validatePasswordOnResetByAdmin("winterwind1", hash, user)), "only one optional check passed");
		// ALICE-2024 contains the user name once case is ignored, and it passes all optional
		// checks.
		assertEquals(List.of(PasswordBlacklistViolation.class),
				types(policy.validatePasswordOnResetByUser("ALICE-2024", hash, user)));
		// Two optional checks pass here, which meets the minimum, yet the missing digit is still
		// listed after the equals-old violation.
		assertEquals(List.of(PasswordSameAsOldViolation.class, PasswordRequiredCharViolation.class),
				types(policy.validatePasswordOnMandatoryChange("Winter-sun", "Winter-sun", hash, user)),
				"a failed mandatory check brings the failed optional ones along");
		assertEquals(List.of(), types(policy.validatePasswordOnResetByAdmin("Winter-sun", hash, user)), "no old password on reset");
	}

	@Test
	void usernameTransformersRunInOrderUntilOneStopsTheChain() throws Exception {
		// The regex removes everything from the @ onwards, and with the stop flag a successful
		// removal ends the chain.
		UsernameTransformer stripDomain = PluginConfigs.load(dir, """
				  - {id: strip, displayName: Strip, type: com.taldezo.iam.core.misc.impl.authen.RegexUsernameTransformer,
				     properties: {regex: "@.*$", stopAfterSuccessfulTransformation: "true"}}
				""", "strip");
		UsernameTransformer uppercase = PluginConfigs.load(dir, """
				  - {id: upper, displayName: Upper, type: com.taldezo.iam.core.misc.impl.authen.UppercaseTransformer}
				""", "upper");
		// The transformers run in list order, stripDomain first and uppercase second.
		UsernameTransformationManager manager = new UsernameTransformationManager(List.of(stripDomain, uppercase));

		assertEquals("alice", manager.transformUsername("alice@corp.example"));
		// bob has no @, so nothing stops the chain and uppercase runs.
		assertEquals("BOB", manager.transformUsername("bob"));
		// A last transformer that does not match keeps the name the chain has reached.
		assertEquals("BOB", new UsernameTransformerUsernameTransformation(List.of(uppercase, stripDomain))
				.transform(ProvidedUsername.providedUsernameOf("bob")).getValue());
	}

	/**
	 * Keeps the order of getViolations, so assertEquals on the list checks order and repeated
	 * classes as well.
	 */
	private static List<Class<?>> types(PasswordPolicyCheckResult result) {
		return result.getViolations().stream().<Class<?>>map(Object::getClass).toList();
	}
}
