/*
 * Adds an ORDER BY term for one column to a query's order clauses and returns that query, so
 * further ordering calls can be chained.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Order;
import com.taldezo.iam.base.api.domain.model.store.query.Orderable;

class DbOrder<T> implements Order<T> {

  private final DbColumn<?> column;
  private final DatabaseUserStore.DbQuery<T> query;

  public DbOrder(DbColumn<?> column, DatabaseUserStore.DbQuery<T> query) {
    this.column = column;
    this.query = query;
  }

  @Override
  public Orderable<T> ascending() {
    // AdditionalContextDataField columns add no clause; the query is still returned, so ordering
    // by them leaves the SQL unchanged.
    if(!(column instanceof AdditionalContextDataField)) {
      query.orderClauses().add(column.name() + " ASC");
    }
    return query;
  }

  @Override
  public Orderable<T> descending() {
    if(!(column instanceof AdditionalContextDataField)) {
      query.orderClauses().add(column.name() + " DESC");
    }
    return query;
  }

}
