/*
 * Holds one entry of the role-based selection: the role names that trigger it and the
 * authenticator it selects. The selector reads both through the getters, and the package-private
 * setters let tests build entries directly.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Maps user roles to an authenticator plugin.",
        displayName = "Roles-to-Authenticator Mapping")
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class RoleBasedAuthenticatorSelectorMapping {

    /**
     * Matched by exact string equality against each role's formatRole output, so entries must be
     * written in that format. The unique setting forbids duplicate names.
     */
    @StringListProperty(
            description = "Defines a list of roles to compare against the user to authenticate. " +
                    "If the user to authenticate has one of the specified roles, the corresponding authenticator of the mapping " +
                    "is chosen for the authentication process. " +
                    "Only user roles <b>before</b> the authentication process are considered for the comparison. " +
                    "Roles acquired during the authentication are ignored.",
            optional = false,
            exampleElements = {"admin", "customer", "employee"},
            unique = true
    )
    private List<String> rolesBeforeAuthentication;

    /**
     * Not restricted to stealth-capable steps here; the selector's stealth validation checks that
     * separately.
     */
    @PluginProperty(
            description = "The authenticator to use if this mapping is matches the user's roles.",
            optional = false
    )
    private SecondAuthenticationStep authenticator;

    /**
     * Name of the authenticator property. The selector's stealth validation uses it to read this
     * mapping's configured authenticator, and it matches the field name.
     */
    static final String AUTHENTICATOR_FIELD = "authenticator";

    public List<String> getRolesBeforeAuthentication() {
        return rolesBeforeAuthentication;
    }

    public SecondAuthenticationStep getAuthenticator() {
        return authenticator;
    }

    /**
     * Test setter. Despite its name, it replaces rolesBeforeAuthentication, the list the selector
     * matches against.
     */
    @VisibleForTesting
    void setRequiredRoles(List<String> roles) {
        this.rolesBeforeAuthentication = roles;
    }

    @VisibleForTesting
    void setAuthenticator(SecondAuthenticationStep authenticator) {
        this.authenticator = authenticator;
    }
}
