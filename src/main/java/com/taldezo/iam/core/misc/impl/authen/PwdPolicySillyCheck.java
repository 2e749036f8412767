/*
 * Flags trivially weak passwords by running up to four independently switchable tests in a fixed
 * order: blank text, a run of keys along a keyboard row, characters whose codes step by one, and a
 * single repeated character. validatePassword returns a violation from the first enabled test that
 * matches and null when none does. When several tests would catch a password, the earlier one
 * decides the reason reported. Every test after the blank one works on the password lowercased
 * with the locale from getForUserStrings, so letter case does not change their outcome. The
 * keyboard test scans the static layout table through two private helpers.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordTooSillyViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.core.misc.util.locale.LocaleUtil.getForUserStrings;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Plugin(
		displayName = "Silly Password Policy",
		description = "A password policy check that tests for several very specific properties of a password " +
					"(e.g. sequences, only one letter/digit, empty password, keyboard layout based, etc.).<br/>Each " +
					"test can be enabled or disabled in the configuration. See configuration properties to learn " +
					"more about the specific tests.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class PwdPolicySillyCheck implements PasswordPolicyCheck {

	/**
	 * Contexts for which isSuitableFor reports true. Being final and initialized here, the field
	 * is left out of the generated constructor and builder.
	 */
	private final List<PolicyCheckContext> suitableContexts =
			newArrayList(PolicyCheckContext.LOGIN,
					     PolicyCheckContext.RESET_BY_USER,
					     PolicyCheckContext.RESET_BY_ADMIN,
					     PolicyCheckContext.MANDATORY_CHANGE,
					     PolicyCheckContext.VOLUNTARY_CHANGE);

	/**
	 * The four flags are independent; a false flag skips its block in validatePassword.
	 */
	@BooleanProperty(optional = true,
	                 defaultValue = "true",
			description = "Enables (TRUE) or disables (FALSE) the check detecting empty passwords. " +
		        			"If such a password is detected, a PasswordTooSillyViolation is returned " +
		        			"by this plugin.<p>A password is considered to be empty, if it only consists of " +
		        			"whitespace.</p>")
	private boolean detectEmptyPassword;

	@BooleanProperty(optional = true,
			defaultValue = "true",
			description = "Enables (TRUE) or disables (FALSE) the check detecting " +
						"passwords consisting of an ascending or descending character sequence such as " +
						"\"abcdef\", \"456789\", or \"mlkjih\". " +
						"If such a password is detected, a PasswordTooSillyViolation is returned " +
						"by this plugin.<p>A password is considered to consist of a sequence, if - " +
						"after converting it to lowercase characters - the ASCII-code-difference " +
						"between any two adjacent characters is either 1 or -1. The sign of the " +
						"difference is ignored, i.e. the sequence \"abcdefedce\" is also" +
						" considered such a sequence.</p>")
	private boolean detectSequences;

	@BooleanProperty(optional = true,
			defaultValue = "true",
			description = "Enables (TRUE) or disables (FALSE) the check detecting " +
						"passwords consisting of only one character. " +
						"If such a password is detected, a PasswordTooSillyViolation is returned " +
						"by this plugin.<p>A password matches, if - " +
						"after converting it to lowercase characters - the ASCII-code " +
						"of all characters is the same.</p>" +
						"<p>Example: \"aaaaaaa\" or \"AaaAa\"</p>")
	private boolean detectSingleCharacterPasswords;

	@BooleanProperty(optional = true,
			defaultValue = "true",
			description = """
					Enables (TRUE) or disables (FALSE) the check detecting passwords that are "keyboard-layout based". \
					If such a password is detected, a PasswordTooSillyViolation is returned by this plugin.\
					<p>A password is considered to be based on the keyboard-layout if it can be typed by pressing keys on a \
					computer keyboard from left to right or from right to left.<br/>Case of characters is not considered.</p>\
					<p>Example on a Swiss-German keyboard, starting with the letter "k" and going left is: "kjhgfd".</p>\
					<p>The plugin supports the following keyboard layouts: QWERTY, QWERTZ, AZERTY, QZERTY. For these layouts \
					several subvariants regarding special characters such as umlauts and other special characters are implemented.</p>""")
	private boolean detectKeyboardLayoutBasedPasswords;

	// Keys of various keyboard layouts, row by row from left to right
	private static final String[] KEYBOARD_LAYOUT_SEQUENCES = new String[] {
			"1234567890qwertyuiopasdfghjklzxcvbnm",
			"/1234567890-=qwertyuiopasdfghjkl;èàùzxcvbnm,.»",
			"#1234567890-=qwertyuiop[]asdfghjkl;<¥zxcvbnm,.»",
			"1234567890+qwertyuiop¬asdfghjkl\u00a0\u00d8'<zxcvbnm,.-",
			"@1234567890/?qwertyuiop*asdfghjkl+]zxcvbnm,.-",
			"\\1234567890'\u0153qwertyuiop\u00c0+asdfghjkl\u00f2\u00e0\u00f9<zxcvbnm,.-",
			"|1234567890+\\qwertyuiop¬asdfghjkl\u00d8\u00a0'<zxcvbnm,.-",
			"\u00b01234567890'\u221eqwertyuiop*asdfghjkl\u201c\u00a1<zxcvbnm,.-",
			"\u00a71234567890+qwertyuiop\u00acasdfghjkl\u00f6\u00e4<zxcvbnm,.-",
			"`1234567890-=qwertyuiop[]asdfghjkl;'#\\zxcvbnm,./",
			"`1234567890-=qwertyuiop[]asdfghjkl;'zxcvbnm,./",
			"`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./",
			"1234567890qwertzuiopasdfghjklyxcvbnm",
			"`1234567890-=qwertzuiop[]\\asdfghjkl;yxcvbnm,./'",
			"1234567890?qwertzuiop∏+asdfghjklöä#<yxcvbnm,.-",
			"§1234567890'qwertzuiop∏Æasdfghjklöä$<yxcvbnm,.-",
			"&»\"'(-À_¡?)=azertyuiopqsdfghjklmwxcvbn",
			"1234567890azertyuiopqsdfghjklmwxcvbn",
			"&»\"'(-À_¡?)=azertyuiop^$qsdfghjklm<wxcvbn,;:!",
			"1234567890qzertyuiopasdfghjklmwxcvbn"
	};

	@Override
	public PasswordPolicyViolation validatePassword(final String passwordToValidate,
			                                        final String oldPassword,
			                                        final PasswordHash usedPasswordHashFunction,
			                                        final AuthUserBean userData) throws PasswordServiceException {

		requireNonNull(passwordToValidate, "passwordToValidate must not be null");

		// isBlank treats a password made only of whitespace as blank, so "   " is rejected here
		// before any other test runs.
		if (detectEmptyPassword && isBlank(passwordToValidate)) {
			return new PasswordTooSillyViolation("Blank password (only whitespace)");
		}

		// The whole lowercased password must appear as one contiguous run in some layout string,
		// read forwards or backwards; "poiu" matches because its reverse "uiop" lies in the first
		// string. A one-character password found in any layout string also matches here, before
		// the sequence test sees it.
		if (detectKeyboardLayoutBasedPasswords &&
						(isSubsequenceOfKnownKeyboardLayout(passwordToValidate.toLowerCase(getForUserStrings())))) {
			return new PasswordTooSillyViolation("Keyboard-layout-based sequence.");
		}

		if (detectSequences) {
			// Adjacent chars must differ by exactly one in either direction, and the direction may
			// change. "abcb" gives differences -1, -1, +1 and counts as a sequence, while "acb"
			// stops at -2. A one-character password skips the loop and counts as a sequence; an
			// empty one skips the block.
			final String pwd = passwordToValidate.toLowerCase(getForUserStrings());
			final char[] pwdChars = pwd.toCharArray();
			if (pwdChars.length > 0) {
				boolean isASequence = true;
				char lastChar = pwdChars[0];

				for (int i = 1; i < pwdChars.length; i++) {
					final int asciiDifference = lastChar - pwdChars[i];
					if ((asciiDifference != -1) && (asciiDifference != 1)) {
						isASequence = false;
						break;
					}
					lastChar = pwdChars[i];
				}

				if (isASequence) {
					return new PasswordTooSillyViolation("Simple character sequence.");
				}
			}
		}

		if (detectSingleCharacterPasswords) {
			// Reached only when the earlier enabled tests pass. "AaaAa" lowercases to five 'a' and
			// is flagged, while "aaab" stops at index 3. Repeated characters never count as a
			// sequence, because their difference is 0.
			final String pwd = passwordToValidate.toLowerCase(getForUserStrings());
			final char[] pwdChars = pwd.toCharArray();
			if (pwdChars.length > 0) {
				boolean allSame = true;
				final char firstChar = pwdChars[0];

				for (int i = 1; i < pwdChars.length; i++) {
					if (firstChar != pwdChars[i]) {
						allSame = false;
						break;
					}
				}
				if (allSame) {
					return new PasswordTooSillyViolation("Single character.");
				}
				// Returns the same null as the final return, since no further test follows.
				return null;
			}
		}

		return null;
	}

	@Override
	public boolean isSuitableFor(final PolicyCheckContext context) {
		return suitableContexts.contains(context);
	}

	/**
	 * Tests contiguous containment: the sample must appear as an unbroken substring of sequence,
	 * either as given or reversed with StringUtils.reverse.
	 */
	private static boolean isSubsequenceOrReverseSubsequenceOf(final String subsequence, final String sequence) {
		if (sequence.contains(subsequence)){
			return true;
		}
		return sequence.contains(StringUtils.reverse(subsequence));
	}

	/**
	 * Returns true at the first layout string that contains the sample forwards or backwards, so
	 * the order of the table affects only how soon the loop ends, not the result.
	 */
	private static boolean isSubsequenceOfKnownKeyboardLayout(final String sample) {
		for (final String sequence : KEYBOARD_LAYOUT_SEQUENCES) {
			if (isSubsequenceOrReverseSubsequenceOf(sample, sequence)) {
				return true;
			}
		}

		return false;
	}

}
