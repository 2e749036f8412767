package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserStatisticsSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.UserSortOrderEntry;

/**
 * Models the login statistics data. The {@link UserPersisterUserStore} implements the
 * {@link DateField date fields} by ordering the scanned users.
 */
public class PersistentUserStatisticsSchema implements UserStatisticsSchema {

	/**
	 * Both date fields support ordering only; before and after throw UnsupportedQueryException.
	 */
	public DateField<PersistentUser> latestSuccessfulLogin() {
		return new PersistentUserDateField(UserSortOrderEntry.UserAttribute.LATEST_SUCCESSFUL_LOGIN);
	}

	public DateField<PersistentUser> latestLoginAttempt() {
		// Each call creates a new field bound to its attribute constant.
		return new PersistentUserDateField(UserSortOrderEntry.UserAttribute.LATEST__LOGIN_ATTEMPT);
	}

}
