/*
 * Holds the Remember-Me settings as annotated plugin properties: the repository plugin, the logout
 * and token-removal flags, the token lifetime and idle timeout, and the cookie attributes. From
 * the two time strings it derives Duration values. The static validator checks those strings on
 * the raw configuration by field name. The after-activation method then parses them into
 * rememberMeLifetimeDuration and rememberMeIdleTimeoutDuration. Only that method writes these
 * fields, so their getters return null before it runs, also on builder-made instances. The cookie
 * path getter swaps the entry-path placeholder for the caller's frontend path.
 */
package com.taldezo.iam.common.application.configuration.rememberme;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.Optional;

/**
 * Settings of the Remember-Me feature: the repository for the Remember-Me data, the token lifetimes
 * and the Remember-Me cookie.
 */
@NoArgsConstructor
@Plugin(
        displayName = "Remember-Me Settings",
        description = "<p>Settings for the Remember-Me feature that allows to skip certain authentication steps if a valid token is present in the request.</p>" +
                "<p>" +
                "When using this feature, the Remember-Me cookie must be configured as an encrypted pass-through cookie " +
                "on the Airlock Gateway." +
                "</p>"
)
@Groups(
        groupSequence = {
                "Basic Settings",
                RememberMeConfig.COOKIE_SETTINGS
        },
        openGroups = {
                "Basic Settings"
        }
)
public final class RememberMeConfig {

    // The values of the logoutBehavior property. Its default names REMOVE_COOKIE as a string, so
    // renaming a constant means changing that default too.
    public enum LogoutBehaviour {REMOVE_COOKIE, KEEP_COOKIE}

    @PluginProperty(
            description = "Configures the repository to store Remember-Me data.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private RememberMeRepositoryConfig repository;

    // The REMOVE_COOKIE default comes only through the property annotation. A builder-made
    // instance that omits this value holds null, and getLogoutBehavior returns that as is.
    @EnumProperty(
            description = "This property controls what happens when a user explicitly logs out. It determines whether an explicit logout removes or keeps the Remember-Me cookie.",
            optional = true,
            defaultValue = "REMOVE_COOKIE"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LogoutBehaviour logoutBehavior;

    // The "true" default applies through the property mechanism. The builder takes a primitive
    // boolean, so omitting it there gives false.
    @BooleanProperty(
            description = "If enabled, Remember-Me tokens will be removed on password changes.",
            displayName = "Remove Remember-Me Tokens On Password Changes",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean removeRememberMeTokensOnPasswordChanges;

    // Same as the password-change flag: true by the property default, false when omitted from the
    // builder.
    @BooleanProperty(
            description = "If enabled, Remember-Me tokens will be removed on locked users.",
            displayName = "Remove Remember-Me Tokens On User Locked",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean removeRememberMeTokensOnUserLocked;

    /**
     * To use this, the {@code LIFETIME_FIELD} and {@code IDLE_TIMEOUT_FIELD} fields should be used
     * in {@link ConfigurationValidator} methods.
     */
    @StringProperty(
            description = "The maximum duration the user will be remembered for. " +
                    "After this time, the token will be invalidated no matter whether it has been used recently or not." +
                    "<p>" +
                    "Duration must be specified like \"2d 4h 10m 5s\" or any part thereof." +
                    "</p>",
            optional = true,
            defaultValue = "7d",
            exampleValues = {"10d", "8h", "2d 12h"}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String lifetime;
    // Public, while IDLE_TIMEOUT_FIELD is private. Each must equal its field's name, because
    // checkRememberMeTimeouts passes these strings, not the fields, to the validator.
    public static final String LIFETIME_FIELD = "lifetime";

    // No default, so the value may be null when parseLifetimes runs. That method has no null check
    // for it and relies only on catching IllegalArgumentException.
    @StringProperty(
            description = "The optional idle timeout of the Remember-Me token. If a token hasn't been used for this " +
                    "amount of time, it will be invalidated no matter whether it has reached its lifetime or not. " +
                    "When this property is not set, a token will only expire when its lifetime has been reached or it " +
                    "has been invalidated by other means." +
                    "<p>" +
                    "Duration must be specified like \"2d 4h 10m 5s\" or any part thereof." +
                    "</p>",
            optional = true,
            exampleValues = {"10d", "8h", "2d 12h"}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String idleTimeout;
    private static final String IDLE_TIMEOUT_FIELD = "idleTimeout";

    @StringProperty(
            description = "The name of the Remember-Me cookie." +
                    "<p>" +
                    "If this name is changed, the Airlock Gateway has to be reconfigured to pass-through and encrypt this cookie." +
                    "</p>",
            optional = true,
            defaultValue = "RememberMe",
            exampleValues = "RememberMe"
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private String cookieName;

    // The pattern accepts an empty value or one whose first character is not a dot. For example,
    // "company.example" passes and ".company.example" is rejected.
    @StringProperty(
            description = "The domain for which the cookie is set. If left empty, it will be automatically " +
                    "be sent back only to the originating domain which set the cookie in the first place.",
            optional = true,
            exampleValues = {"www.company.example", "company.example"},
            validationRegex = "(?:^[^.].*$|^$)"
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private String cookieDomain;

    @StringProperty(
            description = "The path for which the cookie is set. " +
                    "The path determines where the cookie is sent to by the browser." +
                    "<p>" +
                    "Use the variable \"" + ENTRYPATH + "\" to automatically set the correct path even if used behind an Airlock Gateway." +
                    "</p>",
            optional = true,
            defaultValue = ENTRYPATH,
            exampleValues = {ENTRYPATH, "/", "/auth"}
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private String cookiePath;

    // Compile-time constant, as the cookiePath annotation requires. getCookiePath matches it by
    // exact string equality.
    public static final String ENTRYPATH = "%ENTRYPATH%";

    // Names the cookie group. It must be a compile-time constant because the class-level Groups
    // annotation and each cookie field's GroupProperty both use it, which keeps the group name
    // identical in all places.
    static final String COOKIE_SETTINGS = "Cookie Settings";

    // Set only by parseLifetimes and null until then.
    private Duration rememberMeLifetimeDuration;
    private Optional<Duration> rememberMeIdleTimeoutDuration;

    // Sets the nine configured fields but neither derived duration. A built instance needs
    // parseLifetimes, which is callable from this package, before the duration getters return
    // values.
    @Builder
    public RememberMeConfig(RememberMeRepositoryConfig repository, LogoutBehaviour logoutBehavior,
            boolean removeRememberMeTokensOnPasswordChanges, boolean removeRememberMeTokensOnUserLocked,
            String lifetime, String idleTimeout, String cookieName, String cookieDomain, String cookiePath) {
        this.repository = repository;
        this.logoutBehavior = logoutBehavior;
        this.removeRememberMeTokensOnPasswordChanges = removeRememberMeTokensOnPasswordChanges;
        this.removeRememberMeTokensOnUserLocked = removeRememberMeTokensOnUserLocked;
        this.lifetime = lifetime;
        this.idleTimeout = idleTimeout;
        this.cookieName = cookieName;
        this.cookieDomain = cookieDomain;
        this.cookiePath = cookiePath;
    }

    // Exact-match placeholder check. With "%ENTRYPATH%" configured and "/auth" passed, the result
    // is "/auth". A configured "/auth/login" is returned whatever the argument, and a null path
    // comes back as null.
    public String getCookiePath(String currentFrontendPath) {
        // the placeholder stands for the path of the current frontend
        if (ENTRYPATH.equals(cookiePath)) {
            return currentFrontendPath;
        }

        return cookiePath;
    }

    // Static, so it checks the raw configuration before any instance exists. It checks the
    // lifetime first; a ConfigurationException there stops the idle timeout check.
    @ConfigurationValidator
    public static void checkRememberMeTimeouts(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        DurationValidator.validateDurationFieldIfSet(config, LIFETIME_FIELD, env, context);
        DurationValidator.validateDurationFieldIfSet(config, IDLE_TIMEOUT_FIELD, env, context);
    }

    @AfterConfigActivation
    void parseLifetimes() {
        // Parsed without a null check or catch. An exception here leaves this call without
        // assigning either derived field.
        rememberMeLifetimeDuration = new DurationParser(lifetime).getDuration();
        // Any IllegalArgumentException from parsing the idle timeout yields an empty Optional
        // instead of ending activation. Other exception types are not caught.
        try {
            rememberMeIdleTimeoutDuration = Optional.of(new DurationParser(idleTimeout).getDuration());
        } catch (IllegalArgumentException ex) {
            rememberMeIdleTimeoutDuration = Optional.empty();
        }
    }

    public RememberMeRepositoryConfig getRepository() {
        return repository;
    }

    // Can be null on a builder-made instance that did not set it.
    public LogoutBehaviour getLogoutBehavior() {
        return logoutBehavior;
    }

    public boolean isRemoveRememberMeTokensOnPasswordChanges() {
        return removeRememberMeTokensOnPasswordChanges;
    }

    public boolean isRemoveRememberMeTokensOnUserLocked() {
        return removeRememberMeTokensOnUserLocked;
    }

    public String getCookieName() {
        return cookieName;
    }

    // Null when no domain was set, since the property is optional and has no default.
    @Nullable
    public String getCookieDomain() {
        return cookieDomain;
    }

    // Null before parseLifetimes has run.
    public Duration getRememberMeLifetimeDuration() {
        return rememberMeLifetimeDuration;
    }

    // Null, not empty, before parseLifetimes has run. Afterwards it is empty whenever parsing the
    // idle timeout raised IllegalArgumentException.
    public Optional<Duration> getRememberMeIdleTimeoutDuration() {
        return rememberMeIdleTimeoutDuration;
    }
}
