/*
 * Tracks, by role name, which removed roles have already been handled, in a mutable set that the
 * no-argument constructor starts empty.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.common.domain.model.session.RemovedRole;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.HashSet;
import java.util.Set;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class ProcessedRemovedRoles {

   private final Set<String> processed;

   public ProcessedRemovedRoles() {
      this(new HashSet<>());
   }

   public void rememberRemovedRole(RemovedRole removedRole) {
      // Only the role name is kept, so two RemovedRole values with equal names count as one
      // processed role.
      this.processed.add(removedRole.roleName());
   }

   public void forgetRemovedRole(String roleName) {
      this.processed.remove(roleName);
   }

   public boolean isRemovedRoleProcessed(RemovedRole removedRole) {
      return processed.contains(removedRole.roleName());
   }
}
