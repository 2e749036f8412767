package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * The password needs to be changed.
 * 
 * @see AuthenticationFailedPassword
 */
public final class AuthenticationFailedPasswordChangeEnforced extends AuthenticationFailedPassword {
	
	public static class AuthenticationFailedPasswordChangeEnforcedType extends AuthenticationFailedPasswordType {
		
		protected AuthenticationFailedPasswordChangeEnforcedType(String name, boolean moreStepsRequired, boolean isSuitableForSelfUnlocking) {
			// The count flag is the negation of moreStepsRequired. PASSWORD_CHANGE_REQUIRED (true,
			// false) never counts a failed login.
			super(name, moreStepsRequired, isSuitableForSelfUnlocking);
		}
		
		/**
		 * @return the authentee of the adapted result, null if the result
		 * was created without authentee
		 */
		@Nullable
		public Authentee getAuthenteeForPasswordChange(AuthenticationResult authResultToLookup) {
			// The given result must adapt to AuthenticationFailedPasswordChangeEnforced.
			return Adapter.adapt(authResultToLookup)
					.to(AuthenticationFailedPasswordChangeEnforced.class).getAuthenteeForPasswordChange();
		}
		
		/**
		 * @return null if the result has been created without authentee
		 */
		@Nullable
		public String getUsernameForPasswordChange(AuthenticationResult authResultToUnpack) {
			// Null only for results from the deprecated no-argument createResult.
			Authentee authentee = getAuthenteeForPasswordChange(authResultToUnpack);
			if (authentee != null) {
				return authentee.getName();
			}
			return null;
		}
		
		/**
		 * @param authenteeForPasswordChange non-null
		 */
		public AuthenticationFailedPasswordChangeEnforced createResult(Authentee authenteeForPasswordChange) {
			// A null authentee is rejected here, so only the no-argument factory yields a result
			// without one.
			Objects.requireNonNull(authenteeForPasswordChange, "Authentee after password change is null");
			return new AuthenticationFailedPasswordChangeEnforced(this, authenteeForPasswordChange);
		}
		
		/**
		 * Creates a result carrying over the authentee, authentication method,
		 * context data and factor info of the given successful result.
		 */
		public AuthenticationFailedPasswordChangeEnforced createResultFromSuccessful(final AuthenticationSuccessful authSuccessful) {
			Objects.requireNonNull(authSuccessful, "authSuccessful is null");
			final AuthenticationFailedPasswordChangeEnforced passwordChangeEnforcedResult =
					new AuthenticationFailedPasswordChangeEnforced(this, authSuccessful.getAuthentee());
			passwordChangeEnforcedResult.setAuthenticationMethod(authSuccessful.getAuthenticationMethod());
			
			// Context data entries are copied into this result's own container, not shared by
			// reference.
			passwordChangeEnforcedResult.getContextDataContainer().putAll(authSuccessful.getContextDataContainer());
			
			// Factor info is carried over only when the successful result has one.
			authSuccessful.getAuthenticationFactorInfo().ifPresent(passwordChangeEnforcedResult::withAuthenticationFactorInfo);
			
			return passwordChangeEnforcedResult;
		}
		
		
		/**
		 * @deprecated in favor of {@link #createResult(Authentee)}
		 * @param authenteeForPasswordChange non-null
		 */
		@Deprecated
		public AuthenticationFailedPasswordChangeEnforced createResult(String authenteeForPasswordChange) {
			Objects.requireNonNull(authenteeForPasswordChange, "Username to be used for password change is null");
			// Wraps the bare username, so the authentee holds a name only.
			return createResult(new AuthenteeImpl(authenteeForPasswordChange));
		}
		
		/**
		 * @deprecated use {@link #createResult(Authentee)} instead
		 */
		@Override
		@Deprecated
		public AuthenticationFailedPassword createResult() {
			// Leaves the authentee null, so both lookup methods return null for this result.
			return new AuthenticationFailedPasswordChangeEnforced(this, null);
		}
	}
	

	private final Authentee authenteeForPasswordChange;
	
	/**
	 * Private, so results are created only through the type's factory methods.
	 */
	private AuthenticationFailedPasswordChangeEnforced(AuthenticationFailedPasswordChangeEnforcedType type, Authentee authenteeForPasswordChange) {
		super(type);
		this.authenteeForPasswordChange = authenteeForPasswordChange;
	}
	
	@Nullable
	private Authentee getAuthenteeForPasswordChange() {
		return authenteeForPasswordChange;
	}
}
