/*
 * Filters users by their locked flag and returns a restriction for every condition.
 */
package com.taldezo.iam.common.application.query.restriction;

import ch.ergon.restal.jsonapi.parameter.FilterParameter.Operator;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.query.FilterData;

import java.util.Optional;

public class LockRestrictionProvider implements QueryFilterRestrictionProvider {

    @Override
    public Optional<Restriction> getRestriction(FilterData filterData) {
        // parseBoolean gives true only for "true" in any letter case, so any other value,
        // including null, filters on false.
        final Boolean value = Boolean.parseBoolean(filterData.getCondition().getValue());
        final Field<PersistentUser, Boolean> field = filterData.getSchema().lock().locked();
        final Operator operator = filterData.getCondition().getOperator();
        // Only EQUALS compares directly; any other operator with value true, for example, yields
        // notEqual(true).
        return operator == Operator.EQUALS ? Optional.of(field.equal(value))
            : Optional.of(field.notEqual(value));
    }

    @Override
    public String getProperty() {
        return "locked";
    }
}
