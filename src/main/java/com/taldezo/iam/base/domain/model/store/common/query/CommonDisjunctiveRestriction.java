package com.taldezo.iam.base.domain.model.store.common.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;

import java.util.List;

/**
 * A composite restriction composed of sub-restrictions connected with the OR relation.
 * The overall restriction is fulfilled if at least one sub-restriction is fulfilled.
 */
public abstract class CommonDisjunctiveRestriction extends CommonCompositeRestriction {

  public CommonDisjunctiveRestriction(RestrictionFactory factory, List<Restriction> initialRestrictions) {
    super(factory, initialRestrictions);
  }

  /**
   * Adds a sub-restriction (with the OR relation) to this composite restriction.
   *
   * @param restriction The new restriction to be added.
   * @return This restriction with the new restriction added.
   */
  @Override
  public CommonCompositeRestriction or(Restriction restriction) {
    // OR with one more term is the same disjunction extended, so the term is appended and this
    // same object is returned; anyone holding it sees the change.
    add(restriction);
    return this;
  }

}
