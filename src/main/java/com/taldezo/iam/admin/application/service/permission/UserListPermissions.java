/*
 * Holds one boolean flag per user-list page feature as a Lombok bean; any flag not set through the
 * builder or setters stays false.
 */
package com.taldezo.iam.admin.application.service.permission;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserListPermissions implements PagePermission {

	private boolean createUser;
	private boolean viewUser;
	private boolean lockingFilter;
	private boolean latestSuccessfulLoginFilter;
	/**
	 * Each range flag is its own field, separate from its base filter flag, so the two can be set
	 * independently.
	 */
	private boolean latestSuccessfulLoginFilterRange;
	private boolean latestLoginAttemptFilter;
	private boolean latestLoginAttemptFilterRange;
	private boolean caseSensitiveFilter;
	private boolean sorting;
	private boolean dataExport;
	private boolean bulkChanges;
}
