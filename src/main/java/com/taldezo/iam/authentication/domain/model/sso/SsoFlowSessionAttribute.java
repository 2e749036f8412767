/*
 * Holds the roles and context data from an SSO login as a user-session-scoped flow attribute.
 * Lombok's @Value makes both fields private and final, with getters, equals/hashCode and an
 * all-args constructor. Instances come from the raw string map via the serializer or from
 * MapifiedValues, and mapify writes them back under the same "roles" and "contextData" keys.
 * mergeWith always throws, so the attribute is never combined with a newer one.
 */
package com.taldezo.iam.authentication.domain.model.sso;

import static com.taldezo.iam.authentication.domain.model.sso.SsoFlowSessionAttributesSeralizer.CONTEXT_DATA_KEY;
import static com.taldezo.iam.authentication.domain.model.sso.SsoFlowSessionAttributesSeralizer.ROLES_KEY;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.common.domain.service.sso.ContextDataEntry;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Value;

@Value
public class SsoFlowSessionAttribute
    implements UserSessionScopedFlowAttribute<SsoFlowSessionAttribute> {

  Set<Role> roles;
  Set<ContextDataEntry> contextData;

  @Override
  public SsoFlowSessionAttribute mergeWith(SsoFlowSessionAttribute newAttribute) {
    throw new FailureException("Cannot replace SSO flow session attribute");
  }

  @Override
  public SsoFlowSessionAttribute copyAttribute() {
    // The copy shares the same set instances as the original; only the wrapper object is new.
    return new SsoFlowSessionAttribute(roles, contextData);
  }

  public MapifiedValues mapify() {
    var mapifier = Mapifier.getInstance();
    // Roles are written as Role.formatRole strings, and context entries are turned into a
    // key-to-value map whose values are mapified one by one. Collectors.toMap throws on duplicate
    // keys or null values, so two entries with the same key but different values cannot be
    // mapified.
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfNotEmpty(ROLES_KEY, roles.stream().map(Role::formatRole).toList())
        .put(CONTEXT_DATA_KEY, MapificationUtils.mapifyMap(
            contextData.stream().collect(Collectors.toMap(ContextDataEntry::key, ContextDataEntry::value)), mapifier::mapify))
        .build();
  }

  /**
   * Reverses mapify: each stored role string is parsed with Role.parseRole, and each demapified
   * context map entry becomes a ContextDataEntry again.
   */
  public static SsoFlowSessionAttribute demapify(MapifiedValues values) {
    var mapifier = Mapifier.getInstance();

    return new SsoFlowSessionAttribute(values.demapifySimpleSet(ROLES_KEY, r -> Role.parseRole((String) r)),
        MapificationUtils.demapifyMap(values.get(CONTEXT_DATA_KEY), mapifier::demapify)
            .entrySet()
            .stream()
            .map(e -> new ContextDataEntry(e.getKey(), e.getValue()))
            .collect(Collectors.toSet()));
  }

  public static SsoFlowSessionAttribute deserializeSessionAttribute(@NonNull Map<String, String> rawValues) {
    Set<Role> parsedRoles = SsoFlowSessionAttributesSeralizer.deserializeRoles(rawValues);
    Set<ContextDataEntry> parsedContextData = SsoFlowSessionAttributesSeralizer.deserializeContextData(rawValues);
    return new SsoFlowSessionAttribute(parsedRoles, parsedContextData);
  }

}
