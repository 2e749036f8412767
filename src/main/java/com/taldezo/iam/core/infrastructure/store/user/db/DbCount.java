/*
 * Projects the count of a column's values, rendering "COUNT( col )" into the select list and
 * reading the integer back from the first column of the row.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

class DbCount extends DbProjection<Integer> {

  private final String columnName;

  public DbCount(String columnName) {
    this.columnName = columnName;
  }

  @Override
  public StringBuilder appendTo(StringBuilder sb) {
    return sb.append("COUNT( ")
             .append(columnName)
             .append(" )");
  }

  @Override
  public Optional<Integer> getResultFromCurrentRow(ResultSet resultSet){
    try {
      // JDBC getInt returns 0 for SQL NULL, so this Optional is never empty.
      return Optional.of(resultSet.getInt(1)); // 1 = first column in statement
    }catch (SQLException e) {
      throw new StoreFailureException(this, e);
    }
  }

}
