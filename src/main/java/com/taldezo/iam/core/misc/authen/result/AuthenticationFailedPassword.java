/*
 * Defines the failed-result kinds that ask for a password or reject one, as shared descriptor
 * constants whose createResult builds a plain AuthenticationFailedPassword tagged with that
 * descriptor. The password-change kind is declared here but its results come from
 * AuthenticationFailedPasswordChangeEnforced's own type.
 */
package com.taldezo.iam.core.misc.authen.result;

/**
 * An authentication failed, needs a password.
 * (this result does not indicate the failure reason)
 */
public class AuthenticationFailedPassword extends AuthenticationFailed {
	
	public static class AuthenticationFailedPasswordType extends AuthenticationResultType {
		protected AuthenticationFailedPasswordType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
			// The failed-login flag defaults to the opposite of moreStepsRequired.
			this(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		protected AuthenticationFailedPasswordType(String name, boolean moreStepsRequired, boolean increaseFailedLoginCount, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, increaseFailedLoginCount, isSuitableForSelfUnlocking);
		}
		
		public AuthenticationFailedPassword createResult() {
			return new AuthenticationFailedPassword(this);
		}
	}

	/**
	 * Needs more steps, so it does not raise the failed-login count; PASSWORD_WRONG is final and
	 * does raise it.
	 */
	final static public AuthenticationFailedPasswordType PASSWORD_REQUIRED = new AuthenticationFailedPasswordType("password required", true, true);
	final static public AuthenticationFailedPasswordType PASSWORD_WRONG = new AuthenticationFailedPasswordType("password wrong", false, true);
	/**
	 * Passes the flag explicitly, so this retry raises the failed-login count even though more
	 * steps follow.
	 */
	final static public AuthenticationFailedPasswordType PASSWORD_WRONG_TRY_AGAIN = new AuthenticationFailedPasswordType("try again", true, true, true);
	
	/**
	 * Result of a password change enforcement.
	 * @see AuthenticationFailedPasswordChangeEnforced
	 */
	final static public AuthenticationFailedPasswordChangeEnforced.AuthenticationFailedPasswordChangeEnforcedType PASSWORD_CHANGE_REQUIRED = 
			new AuthenticationFailedPasswordChangeEnforced.AuthenticationFailedPasswordChangeEnforcedType("password change required", true, false);

	protected AuthenticationFailedPassword(AuthenticationResultType type) {
		super(type);
	}

	/**
	 * Narrows the return type so calls can chain without a cast here; the cast throws
	 * ClassCastException if the base method returns an object of another class.
	 */
	@Override
	public AuthenticationFailedPassword withAuthenticationFactorInfo(AuthenticationFactorInfo factorInfo) {
		return (AuthenticationFailedPassword) super.withAuthenticationFactorInfo(factorInfo);
	}
}
