/*
 * Contract for turning one filter condition into an optional store restriction, keyed by the
 * filter property the provider handles.
 */
package com.taldezo.iam.common.application.query.restriction;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.application.query.FilterData;

import java.util.Optional;

public interface QueryFilterRestrictionProvider {

    Optional<Restriction> getRestriction(FilterData filterData);

    String getProperty();
}
