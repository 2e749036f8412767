/*
 * Translates a JSON:API sort parameter into ordering clauses on a user query by mapping each
 * criterion name to a field of the user schema. setSortParameter replaces the parameter before
 * sort is called; until then sort works from an empty criteria string.
 */
package com.taldezo.iam.common.application.query;

import ch.ergon.restal.jsonapi.parameter.SortParameter;
import ch.ergon.restal.jsonapi.parameter.SortParameter.Criterion;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Orderable;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

public class QuerySorter {

	private final UserSchema schema;
	private SortParameter sorter = SortParameter.withCriteria("");

	public QuerySorter(UserSchema schema) {
		this.schema = schema;
	}

	public void setSortParameter(SortParameter sortParameter) {
		sorter = sortParameter;
	}

	public Orderable<PersistentUser> sort(Orderable<PersistentUser> query) {
		Orderable<PersistentUser> sortedQuery = query;

		// Criteria are applied in parse order, each chained onto the query returned by the
		// previous step, so the first criterion becomes the primary sort key.
		for (Criterion criterion : sorter.parse()) {
			Field<PersistentUser, ?> field = getFieldToSortAfter(criterion);
			if (criterion.isAscending()) {
				sortedQuery = sortedQuery.orderBy(field).ascending();
			} else {
				sortedQuery = sortedQuery.orderBy(field).descending();
			}
		}

		return sortedQuery;
	}

	private Field<PersistentUser, ?> getFieldToSortAfter(Criterion criterion) {
		// Names are compared exactly and case-sensitively, so "Username" falls through to a custom
		// field rather than the identity field.
		if ("username".equals(criterion.getName())) {
			return schema.identity();
		}
		if ("locked".equals(criterion.getName())) {
			return schema.lock().locked();
		}
		if ("last-successful-login".equals(criterion.getName())) {
			return schema.statistics().latestSuccessfulLogin();
		}
		if ("last-login-attempt".equals(criterion.getName())) {
			return schema.statistics().latestLoginAttempt();
		}

		// any other name is treated as a custom string field
		return schema.customFields().string(criterion.getName());
	}

}
