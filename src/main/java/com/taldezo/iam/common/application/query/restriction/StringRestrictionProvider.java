/*
 * Builds equality or substring restrictions on a user string field, choosing the case-sensitive or
 * case-insensitive form from the filter data. getField picks the field and is the point subclasses
 * override. The default resolves a custom string field named by the condition's property, so the
 * property given at construction is what getProperty reports.
 */
package com.taldezo.iam.common.application.query.restriction;

import ch.ergon.restal.jsonapi.parameter.FilterParameter.Operator;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.query.FilterData;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Optional;

@AllArgsConstructor
public class StringRestrictionProvider implements QueryFilterRestrictionProvider {

    @Getter
    private String property;

    @Override
    public Optional<Restriction> getRestriction(final FilterData filterData) {
        final StringField<PersistentUser> field = getField(filterData);
        final String value = filterData.getCondition().getValue();
        final boolean caseSensitive = filterData.isCaseSensitive();
        final Operator operator = filterData.getCondition().getOperator();

        // CONTAINS gives a substring match, and every other operator falls back to equality, so a
        // restriction is always returned.
        if (operator == Operator.CONTAINS) {
            return Optional.of(stringContains(field, value, caseSensitive));
        }
        return Optional.of(stringIsEqual(field, value, caseSensitive));
    }

    /**
     * IdentityRestrictionProvider overrides this to use the schema's identity field in place of a
     * custom field.
     */
    protected StringField<PersistentUser> getField(FilterData filterData) {
        return filterData.getSchema().customFields().string(filterData.getCondition().getProperty());
    }

    private Restriction stringIsEqual(StringField<PersistentUser> field, String value, boolean caseSensitive) {
        if (caseSensitive) {
            return field.equal(value);
        }

        return field.equalIgnoreCase(value);
    }

    private Restriction stringContains(StringField<PersistentUser> field, String value, boolean caseSensitive) {
        if (caseSensitive) {
            return field.contains(value);
        }

        return field.containsIgnoreCase(value);
    }
}
