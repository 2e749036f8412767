package com.taldezo.iam.core.misc.impl.authen.ldap;

import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordExpiredViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordRejectedByActiveDirectoryViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordRequiredCharViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordTooShortViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordTooYoungViolation;
import com.taldezo.iam.core.misc.impl.authen.PasswordPolicyCheckResultImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.collect.Sets;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A password policy that validates a password against different requirements.
 * Those requirements are retrieved from the configured Active Directory connector.
 * Validation can be done for different contexts, e.g. only on login or on password reset.
 * <p>
 * <b>Note:</b> This plugin does only check against certain requirements of the current password if this
 * information is made available in the user data (e.g. latest-password-change-timestamp). Whether this is the case,
 * may depend on the configuration of the underlying user persister.
 * </p>
 */
@Plugin(description = "A password policy that validates a password against different requirements. "
		+ "Those requirements are retrieved from the configured Active Directory connector. "
		+ "Validation can be done for different contexts, e.g. only on login or on password reset."
		+ "<p><b>Note:</b> This plugin does only check against certain requirements of the current password if this "
		+ "information is made available in the user data (e.g. latest-password-change-timestamp). "
		+ "Whether this is the case, may depend on the configuration of the underlying user persister.</p>")
@NoArgsConstructor
public class ActiveDirectoryPasswordPolicy implements PasswordPolicy {
    private static final ELogger LOG = ELoggerFactory.getLogger(ActiveDirectoryPasswordPolicy.class);

	/**
	 * Provides access to the schema of an Active Directory to retrieve the
	 * current password policy for certain users.
	 */
	@PluginProperty(description = "Provides access to the schema of an Active Directory to retrieve the current password policy for certain users.", optional = false)
	private ActiveDirectoryPasswordPolicyConnector activeDirectoryConnector;

	/**
	 * Each pattern adds at most one to the count, however many characters match it. Non-ASCII
	 * letters fall into the last class. The HashSet gives no fixed iteration order, so the order
	 * of the strings from buildPatternString is unspecified.
	 */
	private static final Set<Pattern> PASSWORD_REQUIRED_CHAR_PATTERNS = Sets.newHashSet(Pattern.compile("[a-z]"), // lowercase
			Pattern.compile("[A-Z]"), // uppercase
			Pattern.compile("[0-9]"), // digits
			Pattern.compile("[^a-zA-Z0-9]")); // other

	/**
	 * The connector is a required property; any policy call with a null connector fails in
	 * loadCurrentActiveDirectoryPolicy.
	 */
	@Builder
	public ActiveDirectoryPasswordPolicy(ActiveDirectoryPasswordPolicyConnector connector) {
		this.activeDirectoryConnector = connector;
	}

	/**
	 * Checks if the current password policy is fulfilled.
	 *
	 * @param passwordToValidate
	 *            the new password
	 * @param oldPassword
	 *            the old password
	 * @param usedPasswordHashFunction
	 *            the applied password hash function
	 * @param userData
	 *            information about the user
	 * @return a {@link PasswordPolicyCheckResult} that specifies whether the password policy was fulfilled
	 * @throws PasswordServiceException
	 *             when an error occurs during retrieving the current policy
	 *             information
	 */
	@Override
	public PasswordPolicyCheckResult validatePasswordOnVoluntaryChange(String passwordToValidate, String oldPassword,
			PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
		ADPasswordSettingsObject adPolicy = loadCurrentActiveDirectoryPolicy(userData);
		PasswordPolicyCheckResultImpl result = new PasswordPolicyCheckResultImpl();

		// When the connector yields no policy, the password is rejected outright instead of being
		// accepted unchecked.
		if (adPolicy == null) {
			LOG.info("Failed to get password policy from active directory on voluntary change.");
			return result.addViolation(new PasswordRejectedByActiveDirectoryViolation());
		}

		// This replaces the empty result created above, which is only returned when no policy is
		// found.
		result = validateLengthAndComplexity(passwordToValidate, adPolicy);
		// isMinPasswordAgeValid requires userData, so a null userData throws here. Reset by user
		// guards against that case.
		result.addViolation(isMinPasswordAgeValid(userData, adPolicy.getMinimumPwdAge()));

		return result;
	}

	/**
	 * Checks if the current password policy is fulfilled.
	 *
	 * @param passwordToValidate
	 *            the new password
	 * @param oldPassword
	 *            the old password
	 * @param usedPasswordHashFunction
	 *            the applied password hash function
	 * @param userData
	 *            information about the user
	 * @return a {@link PasswordPolicyCheckResult} that specifies whether the password policy was fulfilled
	 * @throws PasswordServiceException
	 *             when an error occurs during retrieving the current policy
	 *             information
	 */
	@Override
	public PasswordPolicyCheckResult validatePasswordOnMandatoryChange(String passwordToValidate, String oldPassword,
			PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
		ADPasswordSettingsObject adPolicy = loadCurrentActiveDirectoryPolicy(userData);

		if (adPolicy == null) {
			LOG.info("Failed to get password policy from active directory on mandatory change.");
			PasswordPolicyCheckResultImpl result = new PasswordPolicyCheckResultImpl();
			return result.addViolation(new PasswordRejectedByActiveDirectoryViolation());
		}

		// Only length and complexity are checked here, so the minimum age never blocks a mandatory
		// change.
		return validateLengthAndComplexity(passwordToValidate, adPolicy);
	}

	@Override
	public PasswordPolicyCheckResult validatePasswordOnResetByUser(String passwordToValidate,
			PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
		ADPasswordSettingsObject adPolicy = loadCurrentActiveDirectoryPolicy(userData);
		PasswordPolicyCheckResultImpl result = new PasswordPolicyCheckResultImpl();

		if (adPolicy == null) {
			LOG.info("Failed to get password policy from active directory on reset by user.");
			return result.addViolation(new PasswordRejectedByActiveDirectoryViolation());
		}

		result = validateLengthAndComplexity(passwordToValidate, adPolicy);

		if (userData != null) {
			result.addViolation(isMinPasswordAgeValid(userData, adPolicy.getMinimumPwdAge()));
		}

		return result;
	}

	@Override
	public PasswordPolicyCheckResult validatePasswordOnResetByAdmin(String passwordToValidate,
			PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
		ADPasswordSettingsObject adPolicy = loadCurrentActiveDirectoryPolicy(userData);

		if (adPolicy == null) {
			LOG.info("Failed to get password policy from active directory on reset by admin.");
			PasswordPolicyCheckResultImpl result = new PasswordPolicyCheckResultImpl();
			return result.addViolation(new PasswordRejectedByActiveDirectoryViolation());
		}

		// As on mandatory change, the minimum age is not applied to an admin reset.
		return validateLengthAndComplexity(passwordToValidate, adPolicy);
	}

	@Override
	public PasswordPolicyCheckResult validatePasswordOnLogin(String passwordToValidate,
			PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
		ADPasswordSettingsObject adPolicy = loadCurrentActiveDirectoryPolicy(userData);

		if (adPolicy == null) {
			LOG.info("Failed to get password policy from active directory on login.");
			PasswordPolicyCheckResultImpl result = new PasswordPolicyCheckResultImpl();
			return result.addViolation(new PasswordRejectedByActiveDirectoryViolation());
		}

		PasswordPolicyCheckResultImpl policyCheckResult = validateLengthAndComplexity(passwordToValidate, adPolicy);
		// Only login checks the maximum age. userData must be non-null or the age check throws.
		policyCheckResult.addViolation(isMaxPasswordAgeValid(userData, adPolicy.getMaximumPwdAge()));
		return policyCheckResult;
	}

	/**
	 * @return the configured Active Directory connector
	 */
	public ActiveDirectoryPasswordPolicyConnector getActiveDirectoryConnector() {
		return this.activeDirectoryConnector;
	}

	/**
	 * Checks the password against the given AD policy for:
	 * <ul>
	 *     <li>Password length requirements</li>
	 *     <li>Password complexity requirements</li>
	 * </ul>
	 * @param passwordToValidate
	 *            the password
	 * @param adPolicy
	 *            the AD password policy
	 * @return the collected violations
	 */
	private PasswordPolicyCheckResultImpl validateLengthAndComplexity(String passwordToValidate,
			ADPasswordSettingsObject adPolicy) {
		PasswordPolicyCheckResultImpl policyCheckResult = new PasswordPolicyCheckResultImpl();

		policyCheckResult.addViolation(isMinLengthValid(passwordToValidate, adPolicy.getMinimumPwdLength()));
		// Complexity is enforced only when the AD policy enables it; the minimum length is always
		// checked.
		if (adPolicy.isPwdComplexityEnabled()) {
			policyCheckResult.addViolation(isPwdComplexityValid(passwordToValidate));
		}
		return policyCheckResult;
	}

	/**
	 * Loads the current AD password policy.
	 *
	 * @return the current password policy that is enforced for the user
	 */
	private ADPasswordSettingsObject loadCurrentActiveDirectoryPolicy(AuthUserBean userData) {
		// The connector may return null; every caller turns that into a
		// PasswordRejectedByActiveDirectoryViolation. A connector that was never set causes a
		// NullPointerException here.
		return this.activeDirectoryConnector.getPolicyForUser(userData);
	}

	/**
	 * Checks if the minimum password age has been reached.
	 *
	 * @param userData
	 *            user information
	 * @param minimumPwdAgeInSeconds
	 *            the minimum password age configured for the policy in seconds.
	 * @return a {@link PasswordTooYoungViolation} or null, if no violation
	 *         occurred
	 */
	private PasswordTooYoungViolation isMinPasswordAgeValid(AuthUserBean userData, long minimumPwdAgeInSeconds) {
		Objects.requireNonNull(userData, "userData must not be null");
		Date lastPwdChange = userData.getLatestPasswordChangeTimestamp();
		Date now = new Date();

		// Without a stored change timestamp the age check is skipped and no violation is reported.
		if (lastPwdChange != null) {
			int diffSeconds = getTimeDifference(lastPwdChange, now);
			// The comparison is strict, so a password exactly as old as the minimum passes. With a
			// minimum of 86400 (one day), a change 86399 seconds ago is a violation. A negative
			// difference (future timestamp) always counts as too young.
			if (diffSeconds < minimumPwdAgeInSeconds) {
				// The long minimum is narrowed to int here, so the violation reports a wrapped
				// value above Integer.MAX_VALUE.
				return new PasswordTooYoungViolation((int) minimumPwdAgeInSeconds, diffSeconds, now);
			}
		}
		return null;
	}

	/**
	 * Checks if the max password age has been reached.
	 *
	 * @param userData
	 *            user information
	 * @param maximumPwdAgeInSeconds
	 *            the maximum password age configured for the policy in seconds
	 * @return a {@link PasswordExpiredViolation} or null, if no violation occurred
	 */
	private PasswordExpiredViolation isMaxPasswordAgeValid(AuthUserBean userData, long maximumPwdAgeInSeconds) {
		Objects.requireNonNull(userData, "userData must not be null");

		Date lastPwdChange = userData.getLatestPasswordChangeTimestamp();
		Date now = new Date();

		if (lastPwdChange != null) {
			int diffSeconds = getTimeDifference(lastPwdChange, now);
			// The comparison is strict, so a password exactly as old as the maximum is still
			// accepted. With a maximum of 7776000 (90 days), expiry starts at 7776001 seconds.
			if (diffSeconds > maximumPwdAgeInSeconds) {
				return new PasswordExpiredViolation((int) maximumPwdAgeInSeconds, diffSeconds);
			}
		}
		return null;
	}

	private int getTimeDifference(Date lastPwdChange, Date now) {
		// Integer division truncates toward zero, so 1999 ms counts as 1 second. The int cast
		// holds differences up to about 68 years (2^31 seconds). A change timestamp in the future
		// gives a negative value.
		return (int) ((now.getTime() - lastPwdChange.getTime()) / 1000);
	}

	/**
	 * Checks if there are at least 3 different password valid patterns.
	 *
	 * The following patterns are valid: <ul> <li>uppercase letters ([A-Z])</li>
	 * <li>lowercase letters ([a-z])</li> <li>digits ([0-9])</li> <li>other characters</li>
	 * </ul>
	 *
	 * @param passwordToValidate
	 *            the password
	 * @return a {@link PasswordRequiredCharViolation} or null, if no violation
	 *         occurred
	 */
	private PasswordRequiredCharViolation isPwdComplexityValid(String passwordToValidate) {
		Objects.requireNonNull(passwordToValidate, "passwordToValidate must not be null");

		int matches = findNumberOfMatchingPatterns(passwordToValidate);
		// Three of the four character classes are required. "Passw0rd" hits lowercase, uppercase
		// and digits and passes. "password1" hits only two and is rejected.
		if (matches < 3) {
			return new PasswordRequiredCharViolation(buildPatternString());
		}
		return null;
	}

	/**
	 * Checks the password length.
	 *
	 * @param passwordToValidate
	 *            the password
	 * @return a {@link PasswordTooShortViolation} or null, if no violation occurred
	 */
	private PasswordTooShortViolation isMinLengthValid(String passwordToValidate, int minLength) {
		// A null password throws here instead of producing a violation.
		Objects.requireNonNull(passwordToValidate, "passwordToValidate must not be null");

		// length() counts UTF-16 units, so a character outside the BMP counts as two. With a
		// minimum of 0, an empty password passes.
		if (passwordToValidate.length() < minLength) {
			return new PasswordTooShortViolation(minLength, passwordToValidate.length());
		}
		return null;
	}

	private int findNumberOfMatchingPatterns(String passwordToValidate) {
		int matches = 0;
		for (Pattern p : PASSWORD_REQUIRED_CHAR_PATTERNS) {
			matches = findAndCountMatch(passwordToValidate, matches, p);
		}
		return matches;
	}

	private int findAndCountMatch(String passwordToValidate, int matches, Pattern p) {
		// find() succeeds on a single matching character anywhere in the password.
		if (p.matcher(passwordToValidate).find()) {
			matches++;
		}
		return matches;
	}

	private List<String> buildPatternString() {
		List<String> patternStrings = new ArrayList<>();
		for (Pattern p : PASSWORD_REQUIRED_CHAR_PATTERNS) {
			patternStrings.add(p.pattern());
		}
		return patternStrings;
	}
}
