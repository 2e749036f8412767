package com.taldezo.iam.core.misc.authen.result;

/**
 * An authentication failed. Needs a token.
 * (this result does not indicate the failure reason)
 */
public class AuthenticationFailedToken extends AuthenticationFailed {
	
	public static class AuthenticationFailedTokenType extends AuthenticationResultType {
		protected AuthenticationFailedTokenType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
			// The failed-login count goes up only when no further step is required.
			// TOKEN_REQUIRED, NEXT_TOKEN_REQUIRED and NEW_PIN_REQUIRED do not count; TOKEN_WRONG,
			// TOKEN_EXPIRED and NEW_TOKEN_REQUEST_REFUSED do.
			super(name, moreStepsRequired, !moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		/**
		 * Used by TOKEN_WRONG_TRY_AGAIN to count a failure while allowing another token. That type
		 * shares the name "token wrong" with TOKEN_WRONG and differs only in its flags.
		 */
		protected AuthenticationFailedTokenType(String name, boolean moreStepsRequired, boolean increaseNumberOfFailedLogins, boolean isSuitableForSelfUnlocking) {
			super(name, moreStepsRequired, increaseNumberOfFailedLogins, isSuitableForSelfUnlocking);
		}

		public AuthenticationFailedToken createResult() {
			return new AuthenticationFailedToken(this);
		}
		
		public String getLastUsedToken(AuthenticationResult res) {
			return res.getLastUsedToken();
		}
	}

	/**
	 * Token is required for authentication.
	 */
	final static public AuthenticationFailedTokenType TOKEN_REQUIRED = new AuthenticationFailedTokenType("token required", true, true);
	
	/**
	 * A wrong token is given.
	 */
	final static public AuthenticationFailedTokenType TOKEN_WRONG = new AuthenticationFailedTokenType("token wrong", false, true);
	
	/**
	 * Token is wrong, however another token can be provided.
	 */
	final static public AuthenticationFailedTokenType TOKEN_WRONG_TRY_AGAIN = new AuthenticationFailedTokenType("token wrong", true, true, true);
	
	/**
	 * Indicates that the next password (OTP) must be provided
	 */
	final static public AuthenticationFailedTokenType NEXT_TOKEN_REQUIRED = new AuthenticationFailedTokenType("next token required", true, true);
	
	/**
	 * Token PIN is expired and a new one needs to be specified.
	 */
	final static public AuthenticationFailedTokenType NEW_PIN_REQUIRED = new AuthenticationFailedTokenType("new PIN required", true, false);
	
	/**
	 * Token is expired.
	 */
	final static public AuthenticationFailedTokenType TOKEN_EXPIRED = new AuthenticationFailedTokenType("token expired", false, true);
	
	/**
	 * A new token cannot be requested, because it is not permissible.
	 */
	final static public AuthenticationFailedTokenType NEW_TOKEN_REQUEST_REFUSED = new AuthenticationFailedTokenType("refused new token request", false, true);
	

	protected AuthenticationFailedToken(AuthenticationResultType type) {
		super(type);
	}

	@Override
	public AuthenticationFailedToken withAuthenticationFactorInfo(AuthenticationFactorInfo factorInfo) {
		// Narrows the return type so calls chain on this class. The cast holds only while the base
		// method returns an AuthenticationFailedToken.
		return (AuthenticationFailedToken) super.withAuthenticationFactorInfo(factorInfo);
	}
}
