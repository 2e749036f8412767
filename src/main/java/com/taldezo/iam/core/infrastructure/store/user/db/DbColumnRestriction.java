/*
 * One parameterised condition on a column: the pattern supplies the SQL text with the column name
 * inserted, and the single value is bound later to its placeholder.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.Strings;

class DbColumnRestriction implements DbRestriction {

  private final String columnName;
  private final String pattern;
  private final Object value;

  public DbColumnRestriction(String columnName, String pattern, Object value) {
    Objects.requireNonNull(columnName);
    Objects.requireNonNull(pattern);
    Objects.requireNonNull(value);
    this.columnName = columnName;
    this.pattern = pattern;
    this.value = value;
  }

  @Override
  public void appendTo(StringBuilder sb) {
    // Every "%s" is replaced, case-sensitively; for example pattern "%s < ?" with column "created"
    // yields "created < ?".
    String restriction = Strings.CS.replace(this.pattern, "%s", columnName);
    sb.append(restriction);
  }

  @Override
  public void appendValuesTo(List<Object> arguments) {
    // Adds exactly one value, so the pattern should hold one "?" for the positions to line up.
    arguments.add(value);
  }

}
