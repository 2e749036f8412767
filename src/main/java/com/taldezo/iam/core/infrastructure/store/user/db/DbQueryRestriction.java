/*
 * A fixed SQL condition such as "1=1" with no placeholders, so it contributes no values to bind.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import java.util.List;

class DbQueryRestriction implements DbRestriction {

  private final String queryString;

  public DbQueryRestriction(String queryString) {
    this.queryString = queryString;
  }

  @Override
  public void appendTo(StringBuilder sb) {
    sb.append(queryString);
  }

  @Override
  public void appendValuesTo(List<Object> arguments) {
    // NOP
  }

}
