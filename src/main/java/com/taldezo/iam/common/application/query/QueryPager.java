/*
 * Applies a page window to a filtered user query, returning either just the identity values
 * selected through the schema or whole users.
 */
package com.taldezo.iam.common.application.query;

import ch.ergon.restal.jsonapi.parameter.PageParameter;

import com.taldezo.iam.base.api.domain.model.store.query.Orderable;
import com.taldezo.iam.base.api.domain.model.store.query.Result;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

public class QueryPager {

    private final UserSchema schema;

    /**
     * Offset 0 and limit 0 stay in effect until setPageParameter is called.
     */
    private PageParameter page = PageParameter.withOffsetAndLimit(0, 0);

    public QueryPager(UserSchema schema) {
        this.schema = schema;
    }

    public void setPageParameter(PageParameter pageParameter) {
        this.page = pageParameter;
    }

    /**
     * Passes offset plus limit as the range end, so offset 20 and limit 10 give range(20, 30).
     */
    public Result<String> selectUserIdsInRange(Orderable<PersistentUser> query) {
        return query
                .select(schema.identity().selector())
                .range(page.getOffset(), page.getOffset() + page.getLimit());
    }

    public Result<PersistentUser> selectUsersInRange(Orderable<PersistentUser> query) {
        return query
                .range(page.getOffset(), page.getOffset() + page.getLimit());
    }
}
