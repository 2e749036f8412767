/*
 * Selects one named column and reads its value back as a string, with SQL NULL giving an empty
 * Optional.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

class DbColumnProjection extends DbProjection<String> {

  private final String columnName;

  public DbColumnProjection(String columnName) {
    this.columnName = columnName;
  }

  @Override
  public StringBuilder appendTo(StringBuilder sb) {
    return sb.append(columnName);
  }

  @Override
  public Optional<String> getResultFromCurrentRow(ResultSet resultSet){
    try {
      // Reads by position rather than by name, so this projection must be the first selected
      // column in the statement.
      return Optional.ofNullable(resultSet.getString(1));  // 1 = first column in statement
    }catch (SQLException e) {
      throw new StoreFailureException(this, e);
    }
  }
}
