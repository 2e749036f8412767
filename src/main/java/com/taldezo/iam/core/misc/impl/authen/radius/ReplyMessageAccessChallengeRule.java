/*
 * Maps a RADIUS Access-Challenge to an AuthenticationResult when its Reply-Message matches the
 * configured pattern. process reads the reply message and tests it with matches, which uses find
 * so a partial match suffices. On a match it dispatches through getAuthenticationResult on the
 * configured authenticationResult label; otherwise it returns null. The three challenge labels
 * pull data out of capture group 1: a matrix coordinate, an integer index, or the raw string.
 * checkForCaptureGroupsInPattern enforces at configuration time that those labels come with a
 * pattern holding exactly one capture group.
 */
package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.MatrixChallengeCoordinate;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessChallenge;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Maps a RADIUS access challenge response to a authentication result type.<br/>
 * This class looks at the response's reply message and extracts additional information from it (e.g. index challenges).
 *
 */
@Plugin(description = "Maps a RADIUS access challenge response's reply messages to a authentication result type.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ReplyMessageAccessChallengeRule implements AccessChallengeRule {

	/**
	 * These labels are both the allowed values of authenticationResult and the strings
	 * getAuthenticationResult compares against, so changing one changes which configured value
	 * selects that result.
	 */
	public static final String CHALLENGE_STRING = "Challenge: string";

	public static final String CHALLENGE_INDEX = "Challenge: index";

	public static final String CHALLENGE_MATRIX = "Challenge: matrix";

	public static final String CREDENTIAL_NOT_ASSIGNED = "Credential not assigned";

	public static final String AUTHENTICATION_PENDING = "Authentication pending";

	public static final String NEW_PIN_REQUIRED = "New PIN required";

	public static final String NEXT_TOKEN_REQUIRED = "Next token required";

	public static final String TOKEN_WRONG_TRY_AGAIN = "Token wrong, try again";

	public static final String TOKEN_REQUIRED = "Token required";

	public static final String PASSWORD_CHANGE_REQUIRED = "Password change required";

	public static final String PASSWORD_REQUIRED = "Password required";

	public static final String PASSWORD_WRONG_TRY_AGAIN = "Password wrong, try again";

	public static final String AUTHENTICATION_SUCCESSFUL = "Authentication successful";

	private static final ELogger LOG = ELoggerFactory.getLogger(ReplyMessageAccessChallengeRule.class);

	/**
	 * Per the annotation, matching is case-insensitive, dot-all and multi-line, and not against
	 * the whole input, so "Challenge: (.+)" finds "Challenge: G4" anywhere in a longer reply.
	 */
	@RegexProperty(
			description = "<p>The regular expression matched against the reply message of the RADIUS access challenge response.</p>"
					+ "<p>To extract challenges from the reply messages, exactly one regular expression capture group must be present in the pattern.</br>"
					+ "Example reply message: \"Challenge: G4\"<br/>"
					+ "Example pattern with capture group: \"Challenge: (.+)\"</p>",
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
			matchAgainstWholeInput = false, useDotAll = true, isMultiLine = true, optional = false)
	private Pattern pattern;
	/**
	 * The name under which the validator reads this property's raw configuration value; it matches
	 * the field name it refers to.
	 */
	private static final String PATTERN_FIELD = "pattern";

	@StringProperty(
			description = "Defines the authentication result when the reply message matches the configured pattern." +
					"<p/>" +
					"<b>Attention:</b> When using the \"" + AUTHENTICATION_SUCCESSFUL + "\" result, please notice that obtaining " +
					"additional roles from the response is not possible as it is with <code>AccessAccept</code> packets. " +
					"Interpreting a <i>challenge message</i> as successful authentication result is " +
					"a shortcut not usually intended by the RADIUS server.<br/>" +
					"However this can be useful especially when using an RSA ACE Server which requests another " +
					"authentication step after successfully changing the PIN, which can be ignored by treating the " +
					"\"PIN Accepted.\" challenge as successful authentication.",
			optional = false,
			allowedValues = {
					PASSWORD_REQUIRED, PASSWORD_WRONG_TRY_AGAIN, PASSWORD_CHANGE_REQUIRED, TOKEN_REQUIRED,
					TOKEN_WRONG_TRY_AGAIN, NEXT_TOKEN_REQUIRED, NEW_PIN_REQUIRED, AUTHENTICATION_PENDING,
					CREDENTIAL_NOT_ASSIGNED, CHALLENGE_MATRIX, CHALLENGE_INDEX, CHALLENGE_STRING, AUTHENTICATION_SUCCESSFUL })
	private String authenticationResult;
	/**
	 * Name used by the validator to read the raw authenticationResult value.
	 */
	private static final String AUTHENTICATION_RESULT_FIELD = "authenticationResult";

	/**
	 * The capture-group check runs only for the three challenge labels; because of the
	 * short-circuit, other labels accept any pattern here, including syntactically invalid ones.
	 * Example: "Challenge: (.+)" with "Challenge: index" passes, while "(\\w)(\\d)" has two groups
	 * and is rejected.
	 */
	@ConfigurationValidator
	public static void checkForCaptureGroupsInPattern( final PluginConfiguration config,
													   final ConfigurationEnvironment env, final ConfigurationContext context, final Environment environment )
			throws ConfigurationException {
		Objects.requireNonNull(config);
		Objects.requireNonNull(context);

		final String patternString = config.getSimplePropertyConfigurationValue( PATTERN_FIELD, env, context);
		final String authResultString = config.getSimplePropertyConfigurationValue(AUTHENTICATION_RESULT_FIELD, env, context);

		if ( authenticationResultRequiresChallenge(authResultString) && !patternContainsExactlyOneCaptureGroup(patternString, config, env, context)) {
			throw new PropertyConstraintViolationException(
					PATTERN_FIELD,
					config, env, context,
					"Pattern does not contain exactly one capture group but needs one to extract the challenge from the reply message.");
		}
	}

	private static boolean patternContainsExactlyOneCaptureGroup(
			final String patternString,
			final PluginConfiguration config,
			final ConfigurationEnvironment env,
			final ConfigurationContext context
	) throws PropertyConstraintViolationException {
		final int numberOfCaptureGroups;
		try {
			// groupCount on a matcher over an empty input counts the pattern's capturing groups
			// without needing a match; non-capturing groups such as (?:...) are not counted.
			numberOfCaptureGroups = Pattern.compile(patternString).matcher("").groupCount();
		} catch (PatternSyntaxException e) {
			// A syntax error surfaces as a constraint violation on the pattern property instead of
			// a raw PatternSyntaxException.
			throw new PropertyConstraintViolationException(PATTERN_FIELD, config, env, context, "Invalid pattern: " + patternString);
		}
		return numberOfCaptureGroups == 1;
	}

	private static boolean authenticationResultRequiresChallenge(final String authResultString) {
		return CHALLENGE_MATRIX.equals(authResultString)
				|| CHALLENGE_INDEX.equals(authResultString)
				|| CHALLENGE_STRING.equals(authResultString);
	}

	/**
	 * A null reply message counts as no match; otherwise one find anywhere in the text is enough.
	 */
	private boolean matches(final String replyMessages) {
		return replyMessages != null && pattern.matcher(replyMessages).find();
	}

	/**
	 * Determines the returned {@link AuthenticationResult} type for the given replyMessage as configured.
	 *
	 * @param replyMessage the reply messages to check
	 * @param authentee function may use authentee for creating a {@link AuthenticationFailedPassword#PASSWORD_CHANGE_REQUIRED} result
	 *                  or an {@link AuthenticationSuccessful} result
	 * @return the fitting authentication result
	 */
	public AuthenticationResult getAuthenticationResult(final String replyMessage, final Authentee authentee) {
		// Labels are compared in this fixed order. Only the three challenge branches read
		// replyMessage, and only the password-change and successful branches use authentee. A
		// label matching none of them falls through to UNSPECIFIED.
		if (PASSWORD_REQUIRED.equals(authenticationResult))
			return AuthenticationFailedPassword.PASSWORD_REQUIRED.createResult();
		else if (PASSWORD_WRONG_TRY_AGAIN.equals(authenticationResult))
			return AuthenticationFailedPassword.PASSWORD_WRONG_TRY_AGAIN.createResult();
		else if (PASSWORD_CHANGE_REQUIRED.equals(authenticationResult))
			return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(authentee);
		else if (TOKEN_REQUIRED.equals(authenticationResult))
			return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
		else if (TOKEN_WRONG_TRY_AGAIN.equals(authenticationResult))
			return AuthenticationFailedToken.TOKEN_WRONG_TRY_AGAIN.createResult();
		else if (NEXT_TOKEN_REQUIRED.equals(authenticationResult))
			return AuthenticationFailedToken.NEXT_TOKEN_REQUIRED.createResult();
		else if (NEW_PIN_REQUIRED.equals(authenticationResult))
			return AuthenticationFailedToken.NEW_PIN_REQUIRED.createResult();
		else if (AUTHENTICATION_PENDING.equals(authenticationResult))
			return AuthenticationFailed.AUTHENTICATION_PENDING.createResult();
		else if (CREDENTIAL_NOT_ASSIGNED.equals(authenticationResult))
			return AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult();
		else if (CHALLENGE_MATRIX.equals(authenticationResult))
			return createMatrixAuthenticationResult(replyMessage);
		else if (CHALLENGE_INDEX.equals(authenticationResult))
			return createIndexAuthenticationResult(replyMessage);
		else if (CHALLENGE_STRING.equals(authenticationResult))
			return createStringAuthenticationResult(replyMessage);
		else if (AUTHENTICATION_SUCCESSFUL.equals(authenticationResult))
			return new AuthenticationSuccessful(authentee);

		// Unknown failed authentication
		return AuthenticationFailed.UNSPECIFIED.createResult();
	}

	/**
	 * matches() tests the input with a separate matcher, so this matcher is still unused. Its own
	 * find below then locates the same first occurrence, e.g. "G4" from "Challenge: G4" with
	 * "Challenge: (.+)".
	 */
	private AuthenticationResult createMatrixAuthenticationResult(final String replyMessage) {
		final Matcher matcher = pattern.matcher(replyMessage);
		if (!matches(replyMessage)) {
			LOG.debug("createMatrixAuthenticationResult: no match found in pattern '" + pattern + "' for reply '" + replyMessage + "'");
			return AuthenticationFailed.UNSPECIFIED.createResult();
		}
		// find must run before group, or group throws IllegalStateException. Its result can go
		// unchecked because matches() already found a match in the same input.
		matcher.find();

		// Trimming turns a captured " G4 " into "G4" before it is split into a coordinate.
		final String matrixString = org.apache.commons.lang3.StringUtils.trim(matcher.group(1)); // throws exception if group does not exist

		MatrixChallengeCoordinate[] coords = createMatrixCoordinates(matrixString);
		return AuthenticationFailedChallenge.MATRIX_CHALLENGE.createResult(coords);
	}

	/**
	 * The first character becomes the row and the rest the column: "G4" gives row G and column 4,
	 * and "A12" gives row A and column 12. A string shorter than two characters makes Validate
	 * throw IllegalArgumentException.
	 */
	private MatrixChallengeCoordinate[] createMatrixCoordinates(String matrixString) {
		Objects.requireNonNull(matrixString, "extracted matrix string to convert is null");
		Validate.isTrue(matrixString.length() > 1, "invalid matrix string '" + matrixString + "' - shorter than 2 chars");

		final String row = matrixString.substring(0, 1);
		final String col = matrixString.substring(1);

		return new MatrixChallengeCoordinate[] {
				new MatrixChallengeCoordinate(row, col) };
	}

	/**
	 * Same match sequence as the matrix case. For example, "Challenge: 3" with "Challenge: (.+)"
	 * yields the index array [3].
	 */
	private AuthenticationResult createIndexAuthenticationResult(String replyMessage) {
		final Matcher matcher = pattern.matcher(replyMessage);
		if (!matches(replyMessage)) {
			LOG.debug("createIndexAuthenticationResult: no match found in pattern '" + pattern + "' for reply '" + replyMessage + "'");
			return AuthenticationFailed.UNSPECIFIED.createResult();
		}
		matcher.find();

		final String indexString = org.apache.commons.lang3.StringUtils.trim(matcher.group(1)); // throws exception if group does not exist
		return AuthenticationFailedChallenge.INDEX_CHALLENGE.createResult(createIndices(indexString));
	}

	private static int[] createIndices(String indexString) {
		Objects.requireNonNull(indexString, "extracted index string to convert is null");

		final int index;
		try {
			// parseInt accepts a leading sign, so "-2" yields -2. A non-numeric text such as "3a",
			// or a value beyond int range, is rethrown as IllegalArgumentException.
			index = Integer.parseInt(indexString);
		} catch (NumberFormatException e) {
			LOG.debug("createIndexCoordinates: invalid indexString '" + indexString + "'");
			throw new IllegalArgumentException("createIndexCoordinates: invalid indexString '" + indexString + "'");
		}
		return new int[] { index };
	}

	private AuthenticationResult createStringAuthenticationResult(String replyMessage) {
		// A null reply fails here with this message before any matching is attempted.
		Objects.requireNonNull(replyMessage, "extracted string challenge is null");

		final Matcher matcher = pattern.matcher(replyMessage);
		if (!matches(replyMessage)) {
			LOG.debug("createStringAuthenticationResult: no match found in pattern '" + pattern + "' for reply '" + replyMessage + "'");
			return AuthenticationFailed.UNSPECIFIED.createResult();
		}
		matcher.find();

		// Unlike the matrix and index cases, the group is not trimmed, so surrounding spaces reach
		// the challenge result.
		final String stringChallenge = matcher.group(1); // throws exception if group does not exist
		return AuthenticationFailedChallenge.STRING_CHALLENGE.createResult(stringChallenge);
	}

	@Override
	public AuthenticationResult process(IamAccessChallenge accessChallenge, Authentee authentee) {
		Objects.requireNonNull(accessChallenge, "accessChallenge must not be null");

		// The Reply-Message value is cast to String; when it is null, matches() is false and null
		// is returned.
		final String replyMessage = (String) accessChallenge.attrReplyMessageAttributeValue();

		if (matches(replyMessage)) {
			return getAuthenticationResult(replyMessage, authentee);
		}

		// A null result means no match, which differs from the UNSPECIFIED result returned for a
		// match whose label is not recognized.
		return null;
	}

}
