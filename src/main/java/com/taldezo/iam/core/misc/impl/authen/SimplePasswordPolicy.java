/*
 * Builds a password policy from configured settings by assembling a list of PasswordPolicyCheck
 * objects and handing it to a CustomizablePasswordPolicy, to which every validation method then
 * delegates. Settings land in the annotated fields, either through the plugin framework or through
 * the builder constructor. initializeInternalPolicyChecks runs after config activation, reads
 * those fields once and constructs the internal policy, which must exist before any validation
 * call. The nested RequiredCharacterClasses enum maps each selectable character-class combination
 * either to a prebuilt required-characters check or to no check.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * <p>This password policy can be used in most simple cases.</p>
 *
 * Password checks are invoked in the following order:
 * <ol>
 *	<li> Must not match current old password </li>
 *	<li> Must have all required characters </li>
 *	<li> Must not be shorter than minimum length </li>
 *	<li> Must not be longer than maximum length </li>
 *	<li> Must not be an easily guessed password (if configured) </li>
 *	<li> Must not match a previously used password (if configured) </li>
 *	<li> Must not contain characters that do not match the allowed charaters regex </li>
 *	<li> Must not contain forbidden characters </li>
 * </ol>
 */
@Plugin(description = "Password policy that allows to configure the most common password policy checks.")
//@formatter:off
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = "Basic Settings")
//@formatter:on
@NoArgsConstructor
public final class SimplePasswordPolicy implements PasswordPolicy {
    // Each of these patterns describes one character class, and the enum constants below combine
    // them into lists handed to PwdPolicyRequiredCharsCheck; CHARS covers ASCII letters of both
    // cases, which is why "Normal characters" means a-z case-insensitively.
    private static final Pattern CHARS = Pattern.compile("[A-Za-z]");
    private static final Pattern UPPERCASE_CHARS = Pattern.compile("[A-Z]");
    private static final Pattern LOWERCASE_CHARS = Pattern.compile("[a-z]");
    private static final Pattern DIGITS = Pattern.compile("[0-9]");
    // Unlike the single-character patterns above, this one has a trailing + and so matches a run
    // of one or more of the listed symbols; the brackets, hyphen and backslash are escaped to be
    // literal inside the class, and SPECIALCHARS_DESCRIPTION lists the same symbols for the help
    // text, so the two must be edited together.
    private static final Pattern SPECIALCHARS = Pattern.compile("[.,;:\\-_!$(){}\\]\\[<>=?+*&%\\\\/|@#^`~]+");
    //@formatter:off
    private static final String SPECIALCHARS_DESCRIPTION = ". " + ", "
            + "; " + ": " + "- " + "_ " + "! " + "$ " + "( " + ") " + "{ " + "} " + "[ " + "] " + "< " + "> " + "= "
            + "? " + "+ " + "* " + "& " + "% " + "\\ " + "/ " + "| " + "@ " + "# " + "^ " + "` " + "~";
    //@formatter:on

    @EnumProperty(description = "Assure that a password contains at least one character from every configured character class."
            + "<p>For example, \"Characters and digits\" assures that at least one character and one digit is used.</p>"
            + "In addition, the following character classes include:"
            + "<ul><li>\"Normal characters\" include a-z (case insensitive)</li>" + "<li>\"Special characters\" " + "include " + "<code>"
            + SPECIALCHARS_DESCRIPTION + "</code>" + "</li></ul>", defaultValue = "CHARS_AND_DIGITS", optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private RequiredCharacterClasses requiredCharacters;

    // Handed together with maxAllowedLength to PwdPolicyLengthCheck; the annotation limits
    // configured values to zero or more, while the builder constructor accepts any int and does
    // not compare it with the maximum.
    @IntegerProperty(description = "The minimum required number of characters of a password. Shorter passwords are rejected.",
            optional = true,
            minValue = 0,
            exampleValues = {6, 8, 12},
            defaultValue = 8)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int minRequiredLength;

    // Configured values are at least 1, with a default of 100; together with minRequiredLength it
    // forms the single length check that follows the required-characters check.
    @IntegerProperty(description = "The maximum allowed number of characters of a password. Longer passwords are rejected.",
            optional = true,
            minValue = 1,
            defaultValue = 100,
            exampleValues = {12, 50, 100})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int maxAllowedLength;

    // When true, one PwdPolicySillyCheck is added with all four constructor flags set to true;
    // when false, no such check is in the list at all.
    @BooleanProperty(description = "Rejects passwords that are easy to guess, such as:" + "<ul>" + " <li>Character"
            + " sequences such as \"abcde\" or \"1234321\"" + "</li>" + " <li>Passwords consisting of a single "
            + "character such as \"AaAaaaaAa\"</li>" + " <li>Passwords constructed by typing a sequence on keyboard "
            + "such as \"asdfgh\". A variety of keyboard layouts are supported.</li>" + "</ul>",
            optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean noSillyPasswords;

    // When true, a PwdPolicyHistoryCheck is appended after the silly-password check; it is built
    // with no arguments, so this class passes it no settings of its own.
    @BooleanProperty(description = "Check that new password is the same as one in the password history (i.e. a previously" +
            " used password).<br/>The number of \"forbidden\" used passwords (= the password history length) is defined by" +
            " the password hash plugin passed to this plugin when performing the check.<p><b>Note:</b> The check requires" +
            " that the used password hash function supports password histories (i.e. implements \"PasswordHashWithHistory\")." +
            " If not, an error occurs.</p>", optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean noPreviouslyUsedPasswords;

    // Null when not configured, in which case no allowed-characters check is created; otherwise
    // the pattern is passed unchanged to PwdPolicyAllowedCharsCheck.
    @RegexProperty(description = "A regular expression pattern defining the set of allowed characters. "
            + "<p>Every character of the password is matched against this pattern and must match or the password is not allowed.</p>",
            optional = true,
            exampleValues = {"[A-Za-z]", "[0-9]", "[a-zA-Z0-9]", "[abcdef1234]"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Pattern allowedCharacters;

    // Also skipped when null; its property sets matchAgainstWholeInput to false, so configuration
    // accepts a pattern that matches only part of the input, such as [0-9] matching a single
    // digit.
    @RegexProperty(description = "A regular expression pattern defining the set of forbidden characters. "
            + "</p><p>If the pattern matches the whole password or only a part of it, the password is rejected.</p>",
            optional = true,
            matchAgainstWholeInput = false,
            exampleValues = {"[0-9]", "[,._-]"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Pattern forbiddenCharacters;

    // Null until initializeInternalPolicyChecks has run; every validate method dereferences it, so
    // that method must be called first, including on instances made through the builder, whose
    // constructor does not call it.
    private CustomizablePasswordPolicy internalPolicy;

    // Only stores the arguments, bypassing the property annotations' defaults and ranges: builder
    // fields left unset arrive as 0, false or null, so minRequiredLength and maxAllowedLength
    // would both be 0, and a null requiredCharacters makes addRequiredCharsCheck throw a
    // NullPointerException.
    @Builder
    public SimplePasswordPolicy(RequiredCharacterClasses requiredCharacters, int minRequiredLength, int maxAllowedLength,
            boolean noSillyPasswords, boolean noPreviouslyUsedPasswords, Pattern allowedCharacters, Pattern forbiddenCharacters) {
        this.requiredCharacters = requiredCharacters;
        this.minRequiredLength = minRequiredLength;
        this.maxAllowedLength = maxAllowedLength;
        this.noSillyPasswords = noSillyPasswords;
        this.noPreviouslyUsedPasswords = noPreviouslyUsedPasswords;
        this.allowedCharacters = allowedCharacters;
        this.forbiddenCharacters = forbiddenCharacters;
    }

    @AfterConfigActivation
    void initializeInternalPolicyChecks() {
        // A fresh list on each run, so calling this again rebuilds the whole policy instead of
        // adding to the checks of an earlier run.
        List<PasswordPolicyCheck> localPolicyChecks = new ArrayList<>();
        // Added regardless of any setting; the length check is the only other check present in
        // every configuration.
        localPolicyChecks.add(new PwdPolicyEqualsOldCheck(false));
        // Adds nothing for NO_RESTRICTION, in which case the length check becomes the second
        // entry.
        addRequiredCharsCheck(localPolicyChecks);
        addLengthCheck(localPolicyChecks);
        if (noSillyPasswords) {
            localPolicyChecks.add(new PwdPolicySillyCheck(true, true, true, true));
        }
        if (noPreviouslyUsedPasswords) {
            localPolicyChecks.add(new PwdPolicyHistoryCheck());
        }
        if (allowedCharacters != null) {
            localPolicyChecks.add(new PwdPolicyAllowedCharsCheck(allowedCharacters));
        }
        if (forbiddenCharacters != null) {
            localPolicyChecks.add(new PwdPolicyForbiddenCharsCheck(forbiddenCharacters));
        }
        // The new CustomizablePasswordPolicy replaces any earlier one held in internalPolicy; its
        // second and third arguments are fixed here, so only the check list varies with
        // configuration.
        internalPolicy = new CustomizablePasswordPolicy(localPolicyChecks, List.of(), 0);
    }

    private void addLengthCheck(List<PasswordPolicyCheck> localPolicyChecks) {
        // Exactly one length check is always added, even when minRequiredLength is 0.
        localPolicyChecks.add(new PwdPolicyLengthCheck(minRequiredLength, maxAllowedLength));
    }

    private void addRequiredCharsCheck(List<PasswordPolicyCheck> localPolicyChecks) {
        // Takes the enum constant's prebuilt check, so requiredCharacters must be non-null, and
        // the same check instance is shared by every policy that selects that constant.
        requiredCharacters.getPolicyCheck().ifPresent(localPolicyChecks::add);
    }

    // The validate methods pass their arguments unchanged to internalPolicy, so every difference
    // between change, reset and login validation comes from CustomizablePasswordPolicy.
    @Override
    public PasswordPolicyCheckResult validatePasswordOnVoluntaryChange(String passwordToValidate, String oldPassword,
            PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
        return internalPolicy.validatePasswordOnVoluntaryChange(passwordToValidate, oldPassword, usedPasswordHashFunction,
                userData);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnMandatoryChange(String passwordToValidate, String oldPassword,
            PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
        return internalPolicy.validatePasswordOnMandatoryChange(passwordToValidate, oldPassword, usedPasswordHashFunction,
                userData);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnResetByUser(String passwordToValidate,
            PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
        // The reset and login variants carry no old password, so the internal policy receives none
        // for them.
        return internalPolicy.validatePasswordOnResetByUser(passwordToValidate, usedPasswordHashFunction, userData);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnResetByAdmin(String passwordToValidate,
            PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
        return internalPolicy.validatePasswordOnResetByAdmin(passwordToValidate, usedPasswordHashFunction, userData);
    }

    @Override
    public PasswordPolicyCheckResult validatePasswordOnLogin(String passwordToValidate, PasswordHash usedPasswordHashFunction,
            AuthUserBean userData) throws PasswordServiceException {
        return internalPolicy.validatePasswordOnLogin(passwordToValidate, usedPasswordHashFunction, userData);
    }

    // Each constant's check is created once, when the enum is initialised; constants with several
    // patterns, such as UPPER_AND_LOWER_AND_DIGITS with three, give PwdPolicyRequiredCharsCheck
    // one pattern per class the password has to contain.
    @AllArgsConstructor
    public enum RequiredCharacterClasses implements EnumPropertyTranslator {
        // @formatter:off
        NO_RESTRICTION("No restriction"),
        UPPER_AND_LOWER("Upper and lower case characters",
                new PwdPolicyRequiredCharsCheck(List.of(UPPERCASE_CHARS, LOWERCASE_CHARS))),
        CHARS_AND_DIGITS("Characters and digits",
                new PwdPolicyRequiredCharsCheck(List.of(CHARS, DIGITS))),
        UPPER_AND_LOWER_AND_DIGITS("Upper and lower case characters and digits",
                new PwdPolicyRequiredCharsCheck(List.of(UPPERCASE_CHARS, LOWERCASE_CHARS, DIGITS))),
        SPECIAL_CHARS("Special characters",
                new PwdPolicyRequiredCharsCheck(List.of(SPECIALCHARS))),
        SPECIAL_AND_NORMAL_CHARS("Special and normal characters",
                new PwdPolicyRequiredCharsCheck(List.of(CHARS, SPECIALCHARS))),
        SPECIAL_AND_NORMAL_CHARS_AND_DIGITS("Special and normal characters and digits",
                new PwdPolicyRequiredCharsCheck(List.of(CHARS, SPECIALCHARS, DIGITS)));
        // @formatter:on

        private final String displayValue;
        /**
         * Empty only for NO_RESTRICTION, the one constant built through the single-argument
         * constructor.
         */
        private final Optional<PasswordPolicyCheck> policyCheck;

        RequiredCharacterClasses(String displayValue) {
            this.displayValue = displayValue;
            this.policyCheck = Optional.empty();
        }

        RequiredCharacterClasses(String displayValue, PasswordPolicyCheck policyCheck) {
            this.displayValue = displayValue;
            this.policyCheck = Optional.of(policyCheck);
        }

        public String getDisplayValue() {
            return displayValue;
        }

        public Optional<PasswordPolicyCheck> getPolicyCheck() {
            return policyCheck;
        }
    }

}
