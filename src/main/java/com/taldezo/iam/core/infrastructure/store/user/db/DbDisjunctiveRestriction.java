/*
 * SQL rendering of an OR-combination: the base class's restriction list is written as
 * parenthesised clauses joined by OR, e.g. "(a = ?) OR (b = ?)", and its values come from the same
 * list.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.domain.model.store.common.query.CommonDisjunctiveRestriction;
import com.taldezo.iam.base.domain.model.store.common.query.RestrictionFactory;

import java.util.List;

class DbDisjunctiveRestriction extends CommonDisjunctiveRestriction implements DbRestriction {

  public DbDisjunctiveRestriction(RestrictionFactory factory, List<Restriction> initialRestrictions) {
    super(factory, initialRestrictions);
  }

  @Override
  public void appendTo(StringBuilder sb) {
    DbRestriction.appendRestrictionsToQuery(getRestrictions(), sb, "OR");    
  }

  @Override
  public void appendValuesTo(List<Object> arguments) {
    // Same order as the rendered clauses, keeping each value aligned with its placeholder.
    DbRestriction.appendValuesToArguments(getRestrictions(), arguments);
  }

}
