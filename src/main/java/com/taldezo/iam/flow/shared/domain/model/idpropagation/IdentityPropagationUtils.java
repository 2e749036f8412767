package com.taldezo.iam.flow.shared.domain.model.idpropagation;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;

import java.util.List;

/**
 * Utils for propagating identities.
 */
public final class IdentityPropagationUtils {

	private IdentityPropagationUtils() {
		// hidden constructor on a helper Util class
	}

	/**
	 * @param userId The UserIdentity of the authenticated user.
	 * @param roleProviders The roleProvider from which to query the roles.
	 * @return The formatted subject roles based on the roles provided by the roleProviders.
	 */
	public static String[] determineRoles(UserIdentity userId, List<RoleProvider> roleProviders) {
		// Roles come out in provider order, then in each provider's own order. Duplicates across
		// providers are kept. An empty provider list yields an empty array.
		return roleProviders.stream()
				.flatMap(rp -> rp.provideRoles(userId).stream())
				.map(Role::formatRole)
				.toArray(String[]::new);
	}
}
