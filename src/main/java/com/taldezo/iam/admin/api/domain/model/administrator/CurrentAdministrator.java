package com.taldezo.iam.admin.api.domain.model.administrator;

import java.util.List;
import java.util.Optional;

/**
 * The administrator logged into the Admin-API; token repositories are obtained per administrator.
 */
public interface CurrentAdministrator {

	boolean hasAnyRoleOf(Iterable<String> administrationRoleIds);

	String getName();

	String getProvidedName();

	List<String> getRoles();

	/**
	 * Delivers data from the administrator that logged into the Admin-API.
	 *
	 * @param key The key to use to retrieve the data from the context.
	 * @return The data for the specified key from the administrators login-context.
	 */
	Optional<Object> contextData(String key);

}
