/*
 * User event carrying the old and new role sets. The added and removed roles are derived from
 * these with Guava set differences.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.google.common.collect.Sets;

import java.util.Set;

public interface UserRolesChanged extends UserEvent {

  Set<Role> oldRoles();

  Set<Role> newRoles();

  /**
   * Sets.difference returns an unmodifiable live view rather than a copy. For old {A, B} and new
   * {B, C}, the added roles are {C} and the removed roles are {A}.
   */
  default Set<Role> addedRoles() {
    return Sets.difference(newRoles(), oldRoles());
  }

  default Set<Role> removedRoles() {
    return Sets.difference(oldRoles(), newRoles());
  }
}
