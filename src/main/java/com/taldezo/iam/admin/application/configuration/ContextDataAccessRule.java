/*
 * Holds one configured access rule that pairs a context data column with the roles allowed to
 * access it, and builds the action string that combines an action with that column. The plugin
 * framework fills both fields from the annotated properties, or callers use the builder or the
 * all-args constructor, and Lombok getters expose them.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Defines fine-grained permissions on context data.")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class ContextDataAccessRule {

    /**
     * Mandatory property; its value becomes the part inside the braces of toAction.
     */
    @StringProperty(optional = false,
            description = "The name of a context data column for which to configure the access.")
    private String contextDataField;

    @StringProperty(optional = true,
            description = "Defines the set of required roles needed to access the resource. Multiple roles are specified as a "
                    + "comma-separated list. Without a value, access is always denied. The special value 'NO RESTRICTION' allows "
                    + "access for any authenticated admin, without role restrictions.",
    suggestedValues =  {
        "NO RESTRICTION",
        "useradmin",
        "tokenadmin",
        "helpdesk",
        "sysadmin",
        "superadmin",
        "useradmin,tokenadmin",
        "useradmin,helpdesk",
        "tokenadmin,helpdesk",
        "sysadmin,superadmin",
        "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"
    })
    @Nullable
    private String roles;

    /**
     * For an action constant named view and the field email the result is view{email}; a null
     * field yields view{null}, and a null action throws NullPointerException from name().
     */
    public static String toAction(Actions action, String contextDataField) {
        return action.name() + "{" + contextDataField + "}";
    }

}
