/*
 * A string column whose matching operators become parameterised conditions; the SQL patterns come
 * from a DbStringMatching, and when a pattern is a LIKE clause a DatabaseEscaping escapes
 * wildcards in the value and may extend the pattern with an escape statement.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.database.infrastructure.DatabaseEscaping;

import lombok.Builder;

class DbStringField extends DbColumn<String> implements StringField<PersistentUser> {

  private final DbStringMatching matching;
  private final DatabaseEscaping escaping;

  @Builder
  public DbStringField(String columnName, DbStringMatching matching, DatabaseEscaping escaping) {
    super(columnName);
    this.matching = matching;
    this.escaping = escaping;
  }

  @Override
  public Restriction equal(String value) {
    return equal(value, matching.caseSensitiveExactMatching());
  }

  @Override
  public Restriction equalIgnoreCase(String value) {
    return equal(value, matching.caseInsensitiveExactMatching());
  }

  private Restriction equal(String value, String caseExactMatching) {
    // Only LIKE patterns need escaping, since there a percent or underscore in the value would act
    // as a wildcard; a plain comparison binds the value as given.
    if(DatabaseEscaping.isLikeClause(caseExactMatching)){
      return new DbColumnRestriction(name(), escaping.addEscapeStatementIfNeeded(caseExactMatching, value), escaping.escapeWildcards(value));
    }
    return new DbColumnRestriction(name(), caseExactMatching, value);
  }

  @Override
  public Restriction contains(String value) {
    // The escaped value is wrapped in "%" on both sides so it matches anywhere in the column; e.g.
    // "ab" is bound as "%ab%".
    return new DbColumnRestriction(name(), escaping.addEscapeStatementIfNeeded(matching.caseSensitiveMatching(), value), "%" + escaping.escapeWildcards(value) + "%");
  }

  @Override
  public Restriction containsIgnoreCase(String value) {
    return new DbColumnRestriction(name(), escaping.addEscapeStatementIfNeeded(matching.caseInsensitiveMatching(), value),  "%" + escaping.escapeWildcards(value) + "%");
  }

}
