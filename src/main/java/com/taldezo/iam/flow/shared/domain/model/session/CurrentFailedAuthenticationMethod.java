/*
 * Flow attribute that holds one failed authentication method and stores it as nothing but its id.
 * demapify turns the stored id back into a method through AuthenticationMethodFactory. Merging a
 * newer attribute into an existing one keeps only the newer one.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Flow attribute to store the authentication method used in a failed authentication
 * attempt. Merging replaces the value with the new one.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = { @SuppressFBWarnings(
	justification = "generated code") })
public class CurrentFailedAuthenticationMethod
	implements SingleFlowScopedFlowAttribute<CurrentFailedAuthenticationMethod> {

	private static final String ID_KEY = "id";

	AuthenticationMethod failedAuthMethod;

	public static CurrentFailedAuthenticationMethod currentFailedAuthMethodOf(
		AuthenticationMethod failedAuthMethod) {
		// Static factory, because the generated all-args constructor is private.
		return new CurrentFailedAuthenticationMethod(failedAuthMethod);
	}

	public MapifiedValues mapify() {
		// Only the id is written, so a round trip yields whatever method the factory returns for
		// that id, not this exact instance.
		return MapifiedValuesBuilder.mapifiedValues().put(ID_KEY, failedAuthMethod.getId()).build();
	}

	public static CurrentFailedAuthenticationMethod demapify(MapifiedValues values) {
		String authMethodId = (String)values.get(ID_KEY);
		return new CurrentFailedAuthenticationMethod(AuthenticationMethodFactory.authMethodFor(authMethodId));
	}

	@Override
	public CurrentFailedAuthenticationMethod mergeWith(CurrentFailedAuthenticationMethod newAttribute) {
		// The existing value is dropped: after two failed attempts, only the second method
		// remains.
		return newAttribute;
	}
}
