/*
 * Picks the second-step authenticator for a user by comparing the user's stored auth method with
 * the configured mappings and falling back to a default authenticator when none matches. For users
 * that do not exist, an index derived from the user name picks among the mapped authenticators
 * plus the default, so unknown users are also sent to some real authenticator. The audit-log
 * methods repeat the same selection to name the chosen class. Two static validators guard the
 * configuration: one rejects duplicate identifiers, the other requires every mapped and default
 * authenticator to support stealth mode, which the casts in the non-existing-user path rely on.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = "Auth Method-based Authenticator Selector",
        description = "<p>Authenticator plugin that selects one of several configured authenticators depending on the user's "
                + "active authentication method. </p>"
                + "<p><b>Note:</b> This plugin does not check the status of the user account (locked, invalid) and does not "
                + "update login statistics (failed logins, etc.). It can therefore only be used in conjunction with another "
                + "authenticator (e.g. Main Authenticator or Meta Authenticator).</p>")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = "Basic Settings")
@SuppressWarnings("java:S110") // Number of parent classes/interfaces
public class AuthMethodBasedAuthenticatorSelector extends UserDataBasedAuthenticatorSelector {

    // List order matters: findMatchingMapping returns the first mapping whose identifier equals
    // the user's auth method.
    @PluginListProperty(optional = false, minElements = 1,
            description = "Maps authentication method identifiers (e.g. \"MTAN\") to corresponding authenticators (e.g. "
                    + "\"MTAN/SMS Authenticator\").")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<AuthMethodBasedAuthenticatorSelectorMapping> mappings;

    // Key the validators use to read the mapping list from a plugin configuration; it must match
    // the field name.
    @VisibleForTesting
    static final String MAPPINGS_FIELD = "mappings";

    // Declared as SecondAuthenticationStep, yet the stealth path casts it to
    // StealthSecondAuthenticationStep, which only supportsStealthMode guarantees.
    @PluginProperty(optional = false,
            description = "The authenticator to use when none of the defined authentication identifiers match the user's "
                    + "active authentication method.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SecondAuthenticationStep defaultAuthenticator;

    private static final String DEFAULT_AUTHENTICATOR_FIELD = "defaultAuthenticator";

    // Handed out through getUserPersister, which the superclass override contract exposes for
    // loading the user.
    @PluginProperty(optional = false, description = "The user persister used to load the user's active authentication method.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private UserPersister userPersister;

    @Override
    public SecondAuthenticationStep selectAuthenticator(PersistentUser user) {
        Optional<AuthMethodBasedAuthenticatorSelectorMapping> matchingMapping =
                findMatchingMapping(user.getAuthMethod());

        // Example: with mappings MTAN to A and OTP to B, auth method "OTP" selects B, while "otp"
        // or a blank value selects the default, since matching is exact.
        return matchingMapping.isPresent() ? matchingMapping.get().getAuthenticator() : defaultAuthenticator;
    }

    @Override
    protected StealthSecondAuthenticationStep selectAuthenticatorForNonExistingUser(
            String username) {
        // Reading the field once makes the size check and the get below work on the same list
        // reference.
        List<AuthMethodBasedAuthenticatorSelectorMapping> localMappings = this.mappings;
        // The index falls in 0..size, where size picks the default authenticator. The cast holds
        // only because supportsStealthMode requires every mapped authenticator and the default to
        // be a StealthSecondAuthenticationStep.
        int index = StealthAuthenticatorBase.getPseudoRandomIndex(username, localMappings.size() + 1);
        // Example: with two mappings the index is 0, 1 or 2, and 2 selects the default
        // authenticator.
        if (index == localMappings.size()) {
            return (StealthSecondAuthenticationStep) defaultAuthenticator;
        }
        return (StealthSecondAuthenticationStep) localMappings.get(index).getAuthenticator();
    }

    private Optional<AuthMethodBasedAuthenticatorSelectorMapping> findMatchingMapping(String authMethod) {
        // Null, empty or whitespace-only auth methods never match, so such users always get the
        // default authenticator.
        if (StringUtils.isBlank(authMethod)) {
            return Optional.empty();
        }
        for (AuthMethodBasedAuthenticatorSelectorMapping mapping : mappings) {
            // Case-sensitive exact comparison; the user's value is not trimmed here.
            if (authMethod.equals(mapping.getAuthMethodIdentifier())) {
                return Optional.of(mapping);
            }
        }
        return Optional.empty();
    }

    @Override
    public String getAuthenticatorSelectionReasonForAuditLog(PersistentUser user) {
        Optional<AuthMethodBasedAuthenticatorSelectorMapping> matchingMapping =
                findMatchingMapping(user.getAuthMethod());

        if (matchingMapping.isPresent()) {
            // Only the simple class name is logged, so two mappings using the same authenticator
            // type produce the same text apart from the identifier.
            return "User is being authenticated by " + matchingMapping.get()
                    .getAuthenticator()
                    .getClass()
                    .getSimpleName() + " based on the user's auth method value: \"" + matchingMapping.get()
                    .getAuthMethodIdentifier() + "\".";
        } else {
            // stripToEmpty turns a null auth method into an empty quoted string and trims
            // whitespace for the log.
            return "User is being authenticated by " + defaultAuthenticator.getClass()
                    .getSimpleName() + " because no authenticator matches the user's auth method value: \"" + StringUtils
                    .stripToEmpty(user.getAuthMethod()) + "\".";
        }
    }

    @Override
    protected String getAuthenticatorSelectionReasonForUnknownUserForAuditLog(String username) {
        // Recomputes the selection from the user name rather than storing it, so the log names the
        // class this method picks.
        StealthSecondAuthenticationStep authenticator = selectAuthenticatorForNonExistingUser(username);

        return "Unknown (or ambiguous) user \"" + username + "\" is authenticated by " + authenticator.getClass()
                .getSimpleName() + ": selected authenticator at random for stealth mode operation so no information about "
                + "the non-existence of the user is revealed.";
    }

    @VisibleForTesting
    void setUserPersister(UserPersister persisterMock) {
        this.userPersister = persisterMock;
    }

    @VisibleForTesting
    void setMappings(List<AuthMethodBasedAuthenticatorSelectorMapping> mappings) {
        this.mappings = mappings;
    }

    // Accepts the narrower stealth type, matching the cast made for non-existing users.
    @VisibleForTesting
    void setDefaultAuthenticator(StealthSecondAuthenticationStep authenticator) {
        this.defaultAuthenticator = authenticator;
    }

    @Override
    public UserPersister getUserPersister() {
        return userPersister;
    }

    // Runs on the effective configuration values. Example: two mappings both with identifier
    // "MTAN" make the second add return false, and the exception points at that second mapping.
    @ConfigurationValidator
    public static void avoidDuplicateAuthMethodIdentifiers(PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {

        List<PluginConfiguration> mappings =
                PluginListPropertyValueReader.effectivePluginListPropertyValue(config, MAPPINGS_FIELD, env, context);

        Set<String> identifiersSeenSoFar = Sets.newHashSet();
        for (PluginConfiguration mapping : mappings) {
            // Set.add returns false when the identifier was already added, which marks the
            // duplicate.
            if (!identifiersSeenSoFar.add(
                    StringPropertyValueReader.effectiveStringConfigValue(mapping, "authMethodIdentifier", env, context))) {
                throw new PropertyConstraintViolationException("authMethodIdentifier", mapping, env, context,
                        "The auth method identifier is already used in another mapping.");
            }
        }
    }

    // Checks each mapping before the default; the first failing check throws and stops validation.
    @StealthAuthenticatorBase.StealthSupportValidator
    public static void supportsStealthMode(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        List<PluginConfiguration> mappings =
                PluginListPropertyValueReader.effectivePluginListPropertyValue(config, MAPPINGS_FIELD, env, context);
        for (PluginConfiguration mapping : mappings) {
            // The type check comes first so that the stealth-support check below only sees a
            // stealth-capable step.
            PluginPropertyValueReader.assurePluginTypeInProperty(StealthSecondAuthenticationStep.class,
                    "Authentication step does not support stealth mode.",
                    mapping, env, context, "authenticator");

            PluginConfiguration authStepConfig =
                    PluginPropertyValueReader.effectivePluginPropertyValue(mapping, "authenticator", env, context);

            // Checks the nested authenticator's own stealth support, not just its type.
            StealthAuthenticatorBase.assureStealthSupportInPlugin(authStepConfig, env, context);
        }
        // The default authenticator gets the same two checks as the mapped ones, since the
        // non-existing-user path can also select it.
        PluginPropertyValueReader.assurePluginTypeInProperty(StealthSecondAuthenticationStep.class,
                "Authentication step does not support stealth mode.",
                config, env, context, DEFAULT_AUTHENTICATOR_FIELD);

        StealthAuthenticatorBase.assureStealthSupportInPlugin(
                PluginPropertyValueReader.effectivePluginPropertyValue(config, DEFAULT_AUTHENTICATOR_FIELD, env, context),
                env, context);
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        // Value written to context data to identify this selector.
        return LegacyAuthPluginContextValue.AUTH_METHOD_BASED_AUTHENTICATOR_SELECTOR;
    }

}
