/*
 * A single check that tells whether a permission source grants one action.
 */
package com.taldezo.iam.admin.domain.model.administrator.permissions;

public interface ValidateActionPermission {

	boolean hasPermissionFor( Actions action );

}
