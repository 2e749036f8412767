/*
 * Decides group membership by matching a user's trimmed name against a configured regular
 * expression, while the group name is only reported back through getName. Both fields are filled
 * from plugin properties or the Lombok builder and constructors, and pattern must be set before
 * isUserMemberOfGroup is called.
 */
package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.UserGroupCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * {@link UserGroupCondition} which matches users by their username. If the username matches the given regex, the user
 * is considered to be member of the group.
 */
@Plugin(description = "Checks user group membership by comparing the username with the specified value.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UsernameUserGroupCondition implements UserGroupCondition {

   @StringProperty(
         description = "The name of the user group. May be used in log files and may be displayed in the admin tool.",
         optional = false,
         exampleValues = {"Administrator", "Employee", "Customer"})
   private String groupName;

   /**
    * Case-insensitive matching is requested through this property annotation, not through flags
    * set in this class.
    */
   @RegexProperty(
         description = "Regular expression pattern matched against the user's name. If it matches, the user is " +
               "considered to be member of the group.",
         caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
         optional = false)
   private Pattern pattern;


   @Override
   public String getName() {
      return groupName;
   }


   @Override
   public boolean isUserMemberOfGroup(PersistentUser user) {
      // matches() needs the whole trimmed name to match, not a substring: pattern "adm.*" accepts
      // " admin " (trimmed to "admin") but rejects "xadmin".
      return pattern.matcher(user.getName().trim()).matches();
   }

}
