/*
 * Decides group membership from a single context data attribute of the user: its value is turned
 * into a string, trimmed and matched in full against the configured regular expression, while the
 * group name is only reported through getName.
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

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Checks user group membership by comparing a context data attribute with the specified value.
 */
@Plugin(description = "Checks user group membership by comparing a context data attribute with the specified value.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContextDataUserGroupCondition implements UserGroupCondition {
    @StringProperty(optional = false,
            description = "The name of the user group. May be used in log files and may be displayed in the admin tool.",
            exampleValues = {"Administrator", "Employee", "Customer"})
    private String groupName;
    @StringProperty(optional = false,
            description = "Name of the context data attribute to be examined. Make sure the user user persister provides "
                    + "the attribute.",
            exampleValues = {"department", "company", "distinguishedName"})
    private String contextPropertyName;
    @RegexProperty(optional = false, caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
            description = "Regular expression pattern matched against the (default string representation of the) "
                    + "context data value. If it matches, the user is considered to be member of the group.")
    private Pattern pattern;

    @Override
    public String getName() {
        return groupName;
    }

    @Override
    public boolean isUserMemberOfGroup(PersistentUser user) {
        // A missing (null) attribute becomes the empty string, so such a user is a member only if
        // the pattern matches an empty string, as .* does but .+ does not.
        String value = Objects.toString(user.getContextDataValue(contextPropertyName), "");
        // matches() requires the whole trimmed value to match, not just a part. With the pattern
        // adm.*, 'admins ' matches after trimming, while 'sysadmin' does not.
        return pattern.matcher(value.trim()).matches();
    }

}
