/*
 * Turns a filter value that names a period into a restriction that the given user date field lies
 * after the period's begin date. That begin date is computed against the current time on each
 * call.
 */
package com.taldezo.iam.common.application.query.restriction;

import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.query.FilterData;
import com.taldezo.iam.common.domain.model.time.Period;
import com.google.common.base.Strings;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Date;
import java.util.Optional;

@AllArgsConstructor
public class DatePeriodRestrictionProvider implements QueryFilterRestrictionProvider {

    @Getter
    private String property;

    private DateField<PersistentUser> field;

    @Override
    public Optional<Restriction> getRestriction(final FilterData filterData) {
        final String value = filterData.getCondition().getValue();
        if (Strings.isNullOrEmpty(value)) {
            return Optional.empty();
        }
        // A blank value and a value that Period cannot parse both yield an empty Optional instead
        // of an error.
        final Optional<Period> period = Period.fromValue(value);
        if (!period.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(field.after(period.get().getBeginDate(new Date())));
    }
}
