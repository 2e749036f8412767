/*
 * A date known up front rather than read from a column: comparisons are decided in Java and become
 * the literal always-true or always-false SQL restriction.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.Date;

class DbConstantDateField extends DbConstantField<Date> implements DateField<PersistentUser> {

  public DbConstantDateField(Date value) {
    super(value);
  }

  public Restriction before(Date other) {
    // A null on either side never matches; e.g. a constant of 1 March with before(1 April) gives
    // TRUE, with after(1 April) gives FALSE.
    if(other == null || getConstantValue() == null){
      return FALSE;
    }
    return getConstantValue().before(other) ? TRUE : FALSE;
  }

  public Restriction after(Date other) {
    if(other == null || getConstantValue() == null){
      return FALSE;
    }
    return getConstantValue().after(other) ? TRUE : FALSE;
  }

}
