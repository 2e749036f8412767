/*
 * SQL rendering of an AND-combination: the list kept by the common base class is written as
 * parenthesised clauses joined by AND, and the values to bind are gathered from the same list.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.domain.model.store.common.query.CommonConjunctiveRestriction;
import com.taldezo.iam.base.domain.model.store.common.query.RestrictionFactory;

import java.util.List;

class DbConjunctiveRestriction extends CommonConjunctiveRestriction implements DbRestriction {

  public DbConjunctiveRestriction(RestrictionFactory factory, List<Restriction> initialRestrictions) {
    super(factory, initialRestrictions);
  }

  @Override
  public void appendTo(StringBuilder sb) {
    DbRestriction.appendRestrictionsToQuery(getRestrictions(), sb, "AND");
  }

  @Override
  public void appendValuesTo(List<Object> arguments) {
    // Walks the restrictions in the same order as appendTo, so each value matches its "?"
    // position.
    DbRestriction.appendValuesToArguments(getRestrictions(), arguments);
  }

}
