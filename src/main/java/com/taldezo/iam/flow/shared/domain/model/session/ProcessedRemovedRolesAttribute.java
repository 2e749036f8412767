/*
 * Wraps ProcessedRemovedRoles as a user-session-scoped flow attribute and converts it to and from
 * stored forms. mapify and demapify use MapifiedValues under a single key.
 * deserializeSessionAttribute reads a flat string map in which the role names are joined by
 * ampersands and URL-encoded. Merging is refused.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@Value
@EqualsAndHashCode
@ToString
public class ProcessedRemovedRolesAttribute implements UserSessionScopedFlowAttribute<ProcessedRemovedRolesAttribute> {

   private static final String KEY = "processedRoles";

   ProcessedRemovedRoles processedRemovedRoles;

   @Override
   public ProcessedRemovedRolesAttribute mergeWith(ProcessedRemovedRolesAttribute newAttribute) {
      // Any merge attempt fails with a ViolationException instead of combining the two role sets.
      throw new ViolationException("Merging of ProcessedRemovedRolesAttribute not possible");
   }

   @Override
   public ProcessedRemovedRolesAttribute copyAttribute() {
      // The set is copied into a new HashSet, so marking or forgetting roles on the copy leaves
      // this instance's set untouched.
      return new ProcessedRemovedRolesAttribute(new ProcessedRemovedRoles(new HashSet<>(processedRemovedRoles.getProcessed())));
   }

   public MapifiedValues mapify() {
      return MapifiedValuesBuilder.mapifiedValues()
            .putIfNotEmpty(KEY, processedRemovedRoles.getProcessed())
            .build();
   }

   public static ProcessedRemovedRolesAttribute demapify(MapifiedValues values) {
      return new ProcessedRemovedRolesAttribute(
            new ProcessedRemovedRoles(values.demapifySimpleSet(KEY, String.class::cast)));
   }

   public static ProcessedRemovedRolesAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
      // A missing key gives an empty set. Otherwise each ampersand-separated part is passed
      // through UrlUtils.urlDecode, and collecting into a set collapses repeated names, so "a&b&a"
      // yields two entries at most.
      Set<String> processed = Optional.ofNullable(rawValues.get(KEY))
            .map(enc -> enc.split("&"))
            .stream()
            .flatMap(Arrays::stream)
            .map(UrlUtils::urlDecode)
            .collect(Collectors.toSet());
      return new ProcessedRemovedRolesAttribute(new ProcessedRemovedRoles(processed));
   }
}
