/*
 * Chooses which authentication step handles a user by comparing the roles the user already holds
 * against an ordered list of role-to-authenticator mappings, and falls back to a default
 * authenticator. For known users, selectAuthenticator and the audit-log reason run the same
 * first-match search, so they agree as long as the user's roles do not change between the two
 * calls. For unknown users it picks one of the mapping authenticators or the default by an index
 * derived from the username. That path relies on supportsStealthMode having verified, at
 * configuration time, that every candidate is a stealth-capable step.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "<p>Authenticator plugin that selects one of several configured authenticators depending on " +
        "the user roles granted <b>before</b> the authentication process. The user roles are compared against a list " +
        "of mappings. One mapping consists of a list of roles and an authenticator. The first mapping containing a " +
        "role of the user defines the authenticator to be used for the rest of the authentication process.<br/>" +
        "If no mapping matches, the default authenticator is used.</p>" +
        "<p><b>Note:</b> This plugin does not check the status of the user account (locked, invalid) " +
        "and does not update login statistics (failed logins, etc.). " +
        "It can therefore only be used in conjunction with another authenticator (e.g. Main Authenticator or Meta Authenticator).</p>",
        displayName = "Role-based Authenticator Selector")
@Groups(
        groupSequence = {
                "Basic Settings",
                "Advanced Settings"
        },
        openGroups = "Basic Settings"
)
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoleBasedAuthenticatorSelector extends UserDataBasedAuthenticatorSelector {

    // Order matters: the first mapping that holds any of the user's roles wins, no matter how many
    // roles later mappings share with the user. The configuration requires at least one element.
    @PluginListProperty(
            description = "Ordered list of mappings between user roles and authenticators. " +
                    "The first matching mapping is chosen for the authentication process.",
            optional = false,
            minElements = 1
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<RoleBasedAuthenticatorSelectorMapping> mappings;
    // Matches the field name mappings and is used in supportsStealthMode to look up the configured
    // value of that field.
    private static final String MAPPINGS_FIELD = "mappings";

    @PluginProperty(
            description = "The authenticator to use when none of the defined mappings match the roles " +
                    "of the user to authenticate.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SecondAuthenticationStep defaultAuthenticator;
    // Property name of defaultAuthenticator, used in supportsStealthMode to read and check the
    // configured default.
    private static final String DEFAULT_AUTHENTICATOR_FIELD = "defaultAuthenticator";

    // The selection here does not use this persister, because it reads roles straight from the
    // PersistentUser. The persister is exposed through getUserPersister.
    @PluginProperty(
            description = "The user persister used to load the user's roles.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private UserPersister userPersister;

    /**
     * Selects an authenticator depending on the user roles.
     *
     * @param user user to authenticate
     * @return the selected authenticator
     */
    @Override
    public SecondAuthenticationStep selectAuthenticator(PersistentUser user) {
        // A user with no roles matches no mapping and gets the default authenticator.
        Set<Role> userRoles = user.getRoles();
        Optional<RoleBasedAuthenticatorSelectorMapping> matchingMapping = findMatchingMapping(userRoles);

        if (matchingMapping.isPresent()) {
            return matchingMapping.get().getAuthenticator();
        }

        return defaultAuthenticator;
    }

    @Override
    protected StealthSecondAuthenticationStep selectAuthenticatorForNonExistingUser(String username) {

        // The field is read once so the size used for the index and the list indexed are the same
        // list, even if setMappings replaces the field meanwhile. The default authenticator is
        // one of the candidates for unknown users. The cast depends on supportsStealthMode having
        // accepted only stealth-capable authenticators in every mapping and the default; otherwise
        // it throws ClassCastException.
        final List<RoleBasedAuthenticatorSelectorMapping> localMappings = mappings;
        // The bound is one larger than the number of mappings so that the default is also a
        // candidate. Example: with two mappings the bound is 3. Index 0 or 1 selects that
        // mapping's authenticator, and index 2 selects the default.
        final int index = StealthAuthenticatorBase.getPseudoRandomIndex(username, localMappings.size() + 1);
        if (index == localMappings.size()) {
            return (StealthSecondAuthenticationStep) defaultAuthenticator;
        }
        return (StealthSecondAuthenticationStep) localMappings.get(index).getAuthenticator();
    }

    // Walks the mappings in configured order and returns the first one that shares at least one
    // role with the user. Returns empty when none does.
    private Optional<RoleBasedAuthenticatorSelectorMapping> findMatchingMapping(Set<Role> userRoles) {

        for (RoleBasedAuthenticatorSelectorMapping mapping : mappings) {
            if (findUserRoleInMapping(userRoles, mapping).isPresent()) {
                return Optional.of(mapping);
            }
        }

        return Optional.empty();
    }

    // Compares each role's formatRole string with the mapping's role names through List.contains,
    // so a match requires exact string equality. The role returned is the first hit in the set's
    // iteration order.
    private Optional<Role> findUserRoleInMapping(Set<Role> userRoles,
                                                 RoleBasedAuthenticatorSelectorMapping mapping) {
        for (Role role : userRoles) {
            if (mapping.getRolesBeforeAuthentication().contains(role.formatRole())) {
                return Optional.of(role);
            }
        }

        return Optional.empty();
    }

    @Override
    public String getAuthenticatorSelectionReasonForAuditLog(PersistentUser user) {

        // Repeats the search instead of reusing an earlier selection, so the text reflects the
        // user's roles at the time of this call.
        Optional<RoleBasedAuthenticatorSelectorMapping> matchingMapping = findMatchingMapping(user.getRoles());

        if (matchingMapping.isPresent()) {
            // The matched role is searched again only so the message can name it. '<unknown>'
            // covers the case where no role is found.
            Optional<String> matchingRole = findUserRoleInMapping(user.getRoles(), matchingMapping.get())
                    .map(Role::formatRole);
            return "User is being authenticated by " + matchingMapping.get().getAuthenticator().getClass().getSimpleName() +
                    " based on the granted user role: \"" + matchingRole.orElse("<unknown>") + "\".";
        } else {
            return "User is being authenticated by " + defaultAuthenticator.getClass().getSimpleName() + " " +
                    "because no user roles matched any of the configured authenticator mappings.";
        }
    }

    @Override
    protected String getAuthenticatorSelectionReasonForUnknownUserForAuditLog(String username) {
        // Runs the same index-based selection used for unknown users, so the message names the
        // authenticator that method returns for this username, provided the index depends only on
        // the username.
        StealthSecondAuthenticationStep authenticator = selectAuthenticatorForNonExistingUser(username);
        return "Unknown (or ambiguous) user \"" + username + "\" is authenticated by " +
                authenticator.getClass().getSimpleName() + ": selected authenticator at random for stealth mode operation " +
                "so no information about the non-existence of the user is revealed.";
    }

    @VisibleForTesting
    void setUserPersister(UserPersister persisterMock) {
        userPersister = persisterMock;
    }

    @VisibleForTesting
    void setMappings(List<RoleBasedAuthenticatorSelectorMapping> mappings) {
        this.mappings = mappings;
    }

    // Accepts only a stealth-capable step, so tests can exercise the unknown-user path, whose cast
    // needs one. Configuration itself allows any SecondAuthenticationStep.
    @VisibleForTesting
    void setDefaultAuthenticator(StealthSecondAuthenticationStep authenticator) {
        this.defaultAuthenticator = authenticator;
    }

    @Override
    public UserPersister getUserPersister() {
        return userPersister;
    }

    // Configuration-time check behind the casts in selectAuthenticatorForNonExistingUser. Each
    // mapping's authenticator, and then the default, must be a StealthSecondAuthenticationStep,
    // and its own configuration must support stealth mode. A failing check surfaces as
    // ConfigurationException.
    @SuppressWarnings("unused")
    @StealthAuthenticatorBase.StealthSupportValidator
    public static void supportsStealthMode(PluginConfiguration config, ConfigurationEnvironment env,
                                           ConfigurationContext context)
            throws ConfigurationException {

        // Reads the effective mapping list as resolved with env and context, not the raw field.
        List<PluginConfiguration> mappings = PluginListPropertyValueReader.effectivePluginListPropertyValue(config,
                MAPPINGS_FIELD, env, context);
        for (PluginConfiguration mapping : mappings) {
            PluginPropertyValueReader.assurePluginTypeInProperty(StealthSecondAuthenticationStep.class,
                    "Authentication step does not support stealth mode.",
                    mapping, env, context, RoleBasedAuthenticatorSelectorMapping.AUTHENTICATOR_FIELD);

            PluginConfiguration authStepConfig = PluginPropertyValueReader.effectivePluginPropertyValue(mapping,
                    RoleBasedAuthenticatorSelectorMapping.AUTHENTICATOR_FIELD, env, context);
            // The type check alone is not enough, so the chosen authenticator's own configuration
            // is also checked for stealth support.
            StealthAuthenticatorBase.assureStealthSupportInPlugin(authStepConfig, env, context);
        }

        PluginPropertyValueReader.assurePluginTypeInProperty(StealthSecondAuthenticationStep.class,
                "Authentication step does not support stealth mode.",
                config, env, context, DEFAULT_AUTHENTICATOR_FIELD);

        StealthAuthenticatorBase.assureStealthSupportInPlugin(
                PluginPropertyValueReader.effectivePluginPropertyValue(config, DEFAULT_AUTHENTICATOR_FIELD, env, context),
                env, context);
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.ROLE_BASED_AUTHENTICATOR_SELECTOR;
    }
}
