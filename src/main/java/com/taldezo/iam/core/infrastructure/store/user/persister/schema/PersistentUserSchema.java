/*
 * Entry point for describing user queries. Each accessor returns a new object without state.
 * identity supports matches, sorting and id selection. statistics and lock allow sorting only,
 * customFields offers string matches and sorting, and count gives a count projection.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.store.user.schema.CustomFieldsSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserLockSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserStatisticsSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Models the data schema of {@link UserPersisterUserStore}.
 */
public class PersistentUserSchema implements UserSchema {

	@Override
	public StringField<PersistentUser> identity() {
		// A fresh field per call; the field holds no state, so reusing one or creating many
		// behaves the same.
		return new PersistentUserIdField();
	}

	/**
	 * Its date fields throw on before and after and take effect only through ordering.
	 */
	public UserStatisticsSchema statistics() {
		return new PersistentUserStatisticsSchema();
	}

	public UserLockSchema lock() {
		return new PersistentUserLockSchema();
	}

	@Override
	public CustomFieldsSchema customFields() {
		return new PersistentUserCustomFieldsSchema();
	}

	@Override
	public Projection<PersistentUser, Integer> count() {
		return new PersistentUserCount();
	}
}
