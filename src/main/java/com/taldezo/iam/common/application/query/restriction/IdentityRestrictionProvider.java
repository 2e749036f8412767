/*
 * A string provider for the username property that matches against the schema's identity field
 * instead of a custom field looked up by name.
 */
package com.taldezo.iam.common.application.query.restriction;

import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.query.FilterData;

public class IdentityRestrictionProvider extends StringRestrictionProvider {

    public IdentityRestrictionProvider() {
        super("username");
    }

    @Override
    protected StringField<PersistentUser> getField(FilterData filterData) {
        return filterData.getSchema().identity();
    }
}
