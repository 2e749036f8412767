/*
 * Restrictions that render themselves as SQL and supply the values for their placeholders; the
 * static helpers serve the AND and OR combinations and drop IgnoreRestriction entries in both
 * passes so text and values stay aligned.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;

import java.util.ArrayList;
import java.util.List;

interface DbRestriction extends Restriction {

  void appendTo(StringBuilder sb);

  void appendValuesTo(List<Object> arguments);

  static void appendRestrictionsToQuery(List<Restriction> restrictions, StringBuilder sb, String operator){
    // remove "ignore" restrictions
    List<Restriction> restrictionsToAdd = filterRestrictions(restrictions);

    // append the remaining restrictions
    if(!restrictionsToAdd.isEmpty()) {
      // The first clause opens with "(", each later one closes the previous and joins, e.g. "(a =
      // ?) AND (b > ?)"; an empty filtered list appends nothing at all.
      String separator = "(";
      for(Restriction r : restrictionsToAdd) {
        sb.append(separator);
        // Every remaining entry must be a DbRestriction, otherwise this cast throws
        // ClassCastException.
        DbRestriction dbRestriction = (DbRestriction) r;
        dbRestriction.appendTo(sb);
        separator = ") " + operator + " (";
      }
      sb.append(')');
    }    
  }

  static void appendValuesToArguments(List<Restriction> restrictions, List<Object> arguments) {
    List<Restriction> restrictionsToAdd = filterRestrictions(restrictions);
    for(Restriction restriction : restrictionsToAdd){
      DbRestriction dbRestriction = (DbRestriction) restriction;
      dbRestriction.appendValuesTo(arguments);
    }
  }

  static List<Restriction> filterRestrictions(List<Restriction> restrictions) {
    List<Restriction> filtered = new ArrayList<>();
    for(Restriction rest : restrictions) {
      if(!(rest instanceof IgnoreRestriction)) {
        filtered.add(rest);
      }
    }

    return filtered;
  }


}
