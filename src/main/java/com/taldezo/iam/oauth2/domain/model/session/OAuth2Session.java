/*
 * Session entity that carries an id, a claims snapshot and a private set of custom attributes;
 * equality and hashing use the id alone.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.Entity;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Represents the information about existing OAuth2.0 session.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class OAuth2Session implements Entity<OAuth2Session> {

  @EqualsAndHashCode.Include @Getter private final OAuth2SessionId id;

  private final Set<OAuth2CustomSessionAttribute> customAttributes;

  @Getter private final OAuth2SessionClaims claims;

  public OAuth2Session(
      @NonNull OAuth2SessionId id,
      @NonNull OAuth2SessionClaims claims,
      Set<OAuth2CustomSessionAttribute> customAttributes) {
    this.id = id;
    this.claims = claims;
    // Copies the given set so outside changes cannot reach the entity; null becomes an empty set.
    this.customAttributes = customAttributes != null ? new HashSet<>(customAttributes) : new HashSet<>();
  }

  public Set<OAuth2CustomSessionAttribute> getCustomAttributes() {
    // Set.copyOf gives an unmodifiable copy and throws NullPointerException if the set holds a
    // null element.
    return Set.copyOf(customAttributes);
  }
}
