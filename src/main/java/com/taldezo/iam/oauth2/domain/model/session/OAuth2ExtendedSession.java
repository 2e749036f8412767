/*
 * Session record whose custom attributes live in a mutable set that changes only through the add
 * and delete methods. The compact constructor copies incoming attributes into a private HashSet.
 * The accessor hands out unmodifiable snapshots, and both mutators check names against the set
 * before changing it. Equality and hash code use only the id, so two sessions with the same id are
 * equal whatever their scopes, claims or attributes differ in.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

@Builder
public record OAuth2ExtendedSession(
    @NonNull OAuth2SessionId id,
    @NonNull OAuth2ClientId clientId,
    @NonNull @Singular Set<OAuth2Scope> scopes,
    @NonNull Instant authenticationTimestamp,
    @NonNull AuthorizationServerId authorizationServerId,
    @NonNull OAuth2SessionClaims claims,
    Set<OAuth2CustomSessionAttribute> customAttributes) {

  public OAuth2ExtendedSession {
    // Copies the argument so later changes to the caller's set do not reach the session, and turns
    // null into an empty set so the other methods need no null checks.
    customAttributes = customAttributes != null ? new HashSet<>(customAttributes) : new HashSet<>();
  }

  public boolean hasCustomAttribute(String name) {
    return customAttributes.stream().anyMatch(attribute -> attribute.getName().equals(name));
  }

  @Override
  public Set<OAuth2CustomSessionAttribute> customAttributes() {
    // Returns an unmodifiable copy, so the attributes can only change through the add and delete
    // methods.
    return Set.copyOf(customAttributes);
  }

  public void addCustomAttributes(Set<OAuth2CustomSessionAttribute> newAttributes) {
    // Checks every new name before adding any, so one clash leaves the set unchanged.
    newAttributes.stream()
        .filter(attribute -> hasCustomAttribute(attribute.getName()))
        .findAny()
        .ifPresent(
            attribute -> {
              throw new ViolationException(
                  String.format(
                      "Error adding already present OAuth 2.0 session attribute with name %s",
                      LogUtil.logSafeQuote(attribute.getName())));
            });
    customAttributes.addAll(newAttributes);
  }

  public void deleteCustomAttributes(Set<String> attributeNames) {
    // Names are removed one at a time, so when a later name is missing the exception comes after
    // earlier names were already removed.
    attributeNames.forEach(this::deleteCustomAttribute);
  }

  private void deleteCustomAttribute(String attributeName) {
    var isRemoved =
        customAttributes.removeIf(attribute -> attribute.getName().equals(attributeName));
    if (!isRemoved) {
      throw new ViolationException(
          String.format(
              "Error deleting nonexistent OAuth 2.0 session attribute with name %s",
              LogUtil.logSafeQuote(attributeName)));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    OAuth2ExtendedSession that = (OAuth2ExtendedSession) o;
    return Objects.equals(id, that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
