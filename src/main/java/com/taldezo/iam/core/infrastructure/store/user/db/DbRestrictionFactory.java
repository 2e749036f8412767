/*
 * Supplies the SQL-rendering AND and OR combinations to the common query layer, passing itself to
 * each so the common base classes hold a factory that creates database combinations too.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.domain.model.store.common.query.CommonConjunctiveRestriction;
import com.taldezo.iam.base.domain.model.store.common.query.CommonDisjunctiveRestriction;
import com.taldezo.iam.base.domain.model.store.common.query.RestrictionFactory;

import java.util.List;

public final class DbRestrictionFactory implements RestrictionFactory {

  @Override
  public CommonConjunctiveRestriction createConjunction(List<Restriction> restrictions) {
    // The given list goes straight to the base class; rendering later filters out
    // IgnoreRestriction entries.
    return new DbConjunctiveRestriction(this, restrictions);
  }

  @Override
  public CommonDisjunctiveRestriction createDisjunction(List<Restriction> restrictions) {
    return new DbDisjunctiveRestriction(this, restrictions);
  }

}
