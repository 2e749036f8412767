/*
 * Hands out fields for custom user attributes. A string attribute gets a new
 * PersistentUserCustomField bound to the given name, and boolean attributes are refused.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.store.user.schema.CustomFieldsSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * Models custom user fields of {@link UserPersisterUserStore}.
 */
public class PersistentUserCustomFieldsSchema implements CustomFieldsSchema {

	@Override
	public StringField<PersistentUser> string(String attribute) {
		return new PersistentUserCustomField(attribute);
	}

	public Field<PersistentUser, Boolean> booleanField(String attribute) {
		// This is UnsupportedOperationException, not the UnsupportedQueryException the field
		// classes throw, so a handler for the latter alone will not catch it.
		throw new UnsupportedOperationException("Cannot filter for boolean fields using persister.");
	}

}
