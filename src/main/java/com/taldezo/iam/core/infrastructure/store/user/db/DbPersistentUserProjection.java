/*
 * Selects whole user rows: "*" goes into the select list and the supplied function turns the
 * current row into a user, or an empty Optional.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.sql.ResultSet;
import java.util.Optional;
import java.util.function.Function;

public class DbPersistentUserProjection extends DbProjection<PersistentUser> {

  private final Function<ResultSet, Optional<PersistentUser>> createUser;

  DbPersistentUserProjection(Function<ResultSet, Optional<PersistentUser>> createUser) {
    this.createUser = createUser;
  }

  @Override
  public StringBuilder appendTo(StringBuilder sb) {
    return sb.append('*');
  }

  @Override
  public Optional<PersistentUser> getResultFromCurrentRow(ResultSet rs) {
    // The ResultSet must already be positioned on a row; the function reads whatever columns it
    // needs from it.
    return createUser.apply(rs);
  }

}
