package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.authen.CombinedAuthenticationMethod;

import java.util.Collection;
import java.util.List;

/**
 * Provides mapification and demapification functionality (see {@link Mapifiable},
 * {@link Demapifiable}) of {@link AuthenticationMethod} instances.
 */
public final class AuthenticationMethodMapificationUtils {

	private static final String ID_KEY = "id";

	/**
	 * @param authMethods A collection authentication methods. Must not contain combined
	 * authentication methods.
	 *
	 * @return A list containing the mapified values of the given authentication methods.
	 *
	 * @see #mapifyAuthenticationMethod(AuthenticationMethod)
	 */
	public static List<Object> mapifyAuthenticationMethods(
		Collection<AuthenticationMethod> authMethods) {
		// Any combined method in the collection reaches mapifyAuthenticationMethod and makes it
		// throw UnsupportedOperationException.
		return MapificationUtils.mapifyCollection(authMethods, AuthenticationMethodMapificationUtils::mapifyAuthenticationMethod);
	}

	/**
	 * Maps the given authentication method by returning a {@link MapifiedValues} instance
	 * containing only the ID of the authentication method. The result of this mapification
	 * can be demapified again using
	 * {@link #demapifyAuthenticationMethod(MapifiedValues)}.
	 *
	 * @param authMethod The authentication method to mapify. Must not be a combined
	 * authentication method ({@link CombinedAuthenticationMethod}).
	 *
	 * @return A {@link MapifiedValues} instance containing the only the id of the given
	 * authentication method.
	 *
	 * @throws UnsupportedOperationException If {@code authMethod} is a combined
	 * authentication method ({@link CombinedAuthenticationMethod}).
	 */
	private static MapifiedValues mapifyAuthenticationMethod(AuthenticationMethod authMethod) {
		// Only the ID is written, and demapification rebuilds the method from that ID alone
		// through AuthenticationMethodFactory, so combined methods are refused here.
		if (authMethod instanceof CombinedAuthenticationMethod) {
			throw new UnsupportedOperationException();
		}
		return MapifiedValuesBuilder.mapifiedValues()
									.put(ID_KEY, authMethod.getId())
									.build();
	}

	/**
	 * Demapifies authentication method instances.
	 *
	 * @param values Mapified values from an authentication method produced by
	 * {@link #mapifyAuthenticationMethod(AuthenticationMethod)}.
	 *
	 * @return A authentication method with the same identifier as the one mapified.
	 */
	public static AuthenticationMethod demapifyAuthenticationMethod(MapifiedValues values) {
		// A missing id entry passes null to the factory, and a non-String value throws
		// ClassCastException.
		String authMethodId = (String)values.get(ID_KEY);
		return AuthenticationMethodFactory.authMethodFor(authMethodId);
	}

}
