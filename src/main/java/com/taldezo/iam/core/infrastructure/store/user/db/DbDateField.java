/*
 * A date column whose comparisons become parameterised SQL conditions, with the date bound as a
 * value rather than written into the query text.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.Date;

class DbDateField extends DbColumn<Date> implements DateField<PersistentUser> {

  public DbDateField(String columnName) {
    super(columnName);
  }

  public Restriction before(Date other) {
    // A null date is rejected by the null check in DbColumnRestriction.
    return new DbColumnRestriction(name(), "%s < ?", other);
  }

  public Restriction after(Date other) {
    return new DbColumnRestriction(name(), "%s > ?", other);
  }

}
