package com.taldezo.iam.base.domain.model.store.common.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;

import java.util.List;

/**
 * Internal, data-store-specific factory for component-related queries.
 */
public interface RestrictionFactory {

  /**
   * Creates a restriction, that is fulfilled if all of the given restrictions are fulfilled.
   *
   * @param restrictions The sub-restrictions.
   * @return A new conjunctive restrictions.
   */
  CommonConjunctiveRestriction createConjunction(List<Restriction> restrictions);

  /**
   * Creates a restriction, that is fulfilled if any of the given restrictions are fulfilled.
   *
   * @param restrictions The sub-restrictions.
   * @return A new disjunctive restrictions.
   */
  CommonDisjunctiveRestriction createDisjunction(List<Restriction> restrictions);

}
