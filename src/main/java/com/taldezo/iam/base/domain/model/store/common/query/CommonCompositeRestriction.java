package com.taldezo.iam.base.domain.model.store.common.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * A restriction that is composed of sub-restrictions.
 */
public abstract class CommonCompositeRestriction implements Restriction {

  private final RestrictionFactory factory;
  private final List<Restriction> restrictions;

  protected CommonCompositeRestriction(RestrictionFactory factory, List<Restriction> initialRestrictions) {
    this.factory = factory;
    // Copies the given list, so later add() calls never change the caller's list.
    restrictions = new ArrayList<>(initialRestrictions);
  }

  protected void add(Restriction restriction) {
    restrictions.add(restriction);
  }

  public boolean isEmpty() {
    return restrictions.isEmpty();
  }

  /**
   * Adds a sub-restriction to this composite restriction.
   *
   * @param restriction The new restriction to be added.
   * @return A restriction with the new restriction added.
   */
  public CommonCompositeRestriction and(Restriction restriction) {
    // Builds a new conjunction instead of changing this one; the conjunctive subclass overrides
    // this to append in place.
    return factory.createConjunction(Lists.newArrayList(unwrapSelf(), restriction));
  }

  /**
   * Adds a alternative sub-restriction to this composite restriction.
   *
   * @param restriction The new restriction to be added.
   * @return A restriction with the alternative restriction added.
   */
  public CommonCompositeRestriction or(Restriction restriction) {
    return factory.createDisjunction(Lists.newArrayList(unwrapSelf(), restriction));
  }

  protected Restriction unwrapSelf() {
    // A composite holding exactly one restriction is replaced by that restriction, so and/or do
    // not nest a one-element wrapper: a conjunction of only R, or'ed with S, gives OR[R, S] rather
    // than OR[AND[R], S].
    return restrictions.size() == 1 ? restrictions.get(0) : this;
  }

  protected List<Restriction> getRestrictions() {
    return restrictions;
  }

}
