/*
 * Holds the four SQL condition patterns, each with "%s" where DbColumnRestriction inserts the
 * column name.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
class DbStringMatching {

  String caseSensitiveExactMatching;
  String caseInsensitiveExactMatching;
  String caseSensitiveMatching;
  String caseInsensitiveMatching;

}
