package com.taldezo.iam.base.domain.model.store.common.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;

import java.util.List;

/**
 * A composite restriction composed of sub-restrictions connected with the AND relation.
 * The overall restriction is fulfilled if all sub-restrictions are fulfilled.
 */
public abstract class CommonConjunctiveRestriction extends CommonCompositeRestriction {

  public CommonConjunctiveRestriction(RestrictionFactory factory, List<Restriction> initialRestrictions) {
    super(factory, initialRestrictions);
  }

  /**
   * Adds a sub-restriction (with the AND relation) to this composite restriction.
   *
   * @param restriction The new restriction to be added.
   * @return This restriction with the new restriction added.
   */
  @Override
  public CommonCompositeRestriction and(Restriction restriction) {
    // AND with one more term is the same conjunction extended, so the term is appended and this
    // same object is returned; anyone holding it sees the change.
    add(restriction);
    return this;
  }

}
