/*
 * Implements PasswordPolicy so that each of its five checks (voluntary change, mandatory change,
 * login, reset by user and reset by admin) returns a new, default-constructed
 * PasswordPolicyCheckResultImpl. None of them reads the new or old password, the hash function or
 * the user data, and none throws the declared PasswordServiceException.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;

/**
 * A dummy password policy which does not perform any checks.
 */
@Plugin(description = "A dummy password policy accepting all new passwords.")
@Builder
public class NullPasswordPolicy implements PasswordPolicy {

	/**
	 * The class has no state, so this one shared instance can serve every caller.
	 */
	public static final PasswordPolicy NULL_PASSWORD_POLICY = new NullPasswordPolicy();

	/**
	 * With no fields, this is also the all-arguments constructor that the Lombok builder calls, so
	 * builder().build() ends up here as well.
	 */
	public NullPasswordPolicy() {
		// nothing to do
	}

	@Override
	public PasswordPolicyCheckResult
			validatePasswordOnVoluntaryChange(final String passwordToValidate,
					final String oldPassword,
					final PasswordHash usedPasswordHashFunction,
					final AuthUserBean userData)
					throws PasswordServiceException {
		// A new result is created on each call, and a null password or null user data cannot cause
		// a failure because no argument is inspected.
		return new PasswordPolicyCheckResultImpl();
	}

	@Override
	public PasswordPolicyCheckResult
			validatePasswordOnMandatoryChange(final String passwordToValidate,
					final String oldPassword,
					final PasswordHash usedPasswordHashFunction,
					final AuthUserBean userData)
					throws PasswordServiceException {
		return new PasswordPolicyCheckResultImpl();
	}

	@Override
	public PasswordPolicyCheckResult
			validatePasswordOnLogin(final String passwordToValidate,
					final PasswordHash usedPasswordHashFunction,
					final AuthUserBean userData)
					throws PasswordServiceException {
		return new PasswordPolicyCheckResultImpl();
	}

	@Override
	public PasswordPolicyCheckResult
			validatePasswordOnResetByUser(final String passwordToValidate,
					final PasswordHash usedPasswordHashFunction,
					final AuthUserBean userData)
					throws PasswordServiceException {
		return new PasswordPolicyCheckResultImpl();
	}

	@Override
	public PasswordPolicyCheckResult
			validatePasswordOnResetByAdmin(final String passwordToValidate,
					final PasswordHash usedPasswordHashFunction,
					final AuthUserBean userData)
					throws PasswordServiceException {
		return new PasswordPolicyCheckResultImpl();
	}

}
