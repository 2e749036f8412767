package com.taldezo.iam.admin.api.infrastructure;

/**
 * Interface for custom user management resources
 */
public interface UserManagementExtension {

	/**
	 * Path under which this custom user management resource is registered.
	 */
	String resourcePath();

}
