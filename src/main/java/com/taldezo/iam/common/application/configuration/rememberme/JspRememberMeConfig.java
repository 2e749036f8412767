/*
 * Describes the cookie of the JSP-based Remember-Me flow as annotated plugin properties and turns
 * its two duration strings into Duration values. The static validator checks those strings on the
 * raw configuration by field name. The after-activation method then parses them into
 * cookieLifetimeDuration and cookieIdleTimeoutDuration. Only that method writes these two fields,
 * so their getters return null until it has run, including on builder-made instances. The cookie
 * path getter swaps the entry-path placeholder for the caller's frontend path.
 */
package com.taldezo.iam.common.application.configuration.rememberme;

import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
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
 * Configuration of the cookie used by the legacy Remember-Me implementation of the JSP Loginapp.
 */
@NoArgsConstructor
@Plugin(
        displayName = "JSP Remember-Me Settings",
        description = "<p>Configuration for the legacy implementation for Remember-Me using the JSP Loginapp.</p>" +
                "<p>" +
                "This plugin is only needed for:" +
                "<ul>" +
                "<li>Migrating legacy cookies during an authentication flow.</li>" +
                "<li>Displaying and deleting legacy cookies in the Adminapp user management.</li>" +
                "</ul>" +
                "</p>"
)
@Groups(
        groupSequence = {
                "Basic Settings",
                "Advanced Settings"
        },
        openGroups = {
                "Basic Settings"
        }
)
public class JspRememberMeConfig {
    /**
     * To use this, the {@link #COOKIE_LIFETIME_FIELD} and {@link #COOKIE_IDLE_TIMEOUT_FIELD} fields should be used
     * in {@link ConfigurationValidator} methods.
     */
    @StringProperty(
            description = "The maximum lifetime of the cookie. After this time, the cookie will be invalidated no matter whether it has been used recently or not." +
                    "<p>" +
                    "Duration must be specified like \"2d 4h 10m 5s\" or any part thereof." +
                    "</p>",
            exampleValues = {"10d", "8h", "2d 12h"},
            optional = true,
            defaultValue = "7d"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String cookieLifetime;
    // Must stay equal to the cookieLifetime field name, because checkCookieTimeouts passes this
    // string, not the field, to the validator; the two have to be renamed together.
    private static final String COOKIE_LIFETIME_FIELD = "cookieLifetime";

    @StringProperty(
            description = "The optional idle timeout of the cookie. If a cookie hasn't been used for this amount of time, " +
                    "it will be invalidated no matter whether it has reached its lifetime or not. " +
                    "When this property is not set, every cookie will only expire when its lifetime has been reached or it has been invalidated by other means." +
                    "<p>" +
                    "Duration must be specified like \"2d 4h 10m 5s\" or any part thereof." +
                    "</p>",
            exampleValues = {"10d", "8h", "2d 12h"},
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String cookieIdleTimeout;
    // Pairs with the cookieIdleTimeout field the same way. That property has no default, so it can
    // stay null, and parseCookieTimeouts then maps it to an empty Optional.
    private static final String COOKIE_IDLE_TIMEOUT_FIELD = "cookieIdleTimeout";

    @PluginProperty(
            description = "Credential persister plugin used to load and store the cookie secrets.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CredentialPersister credentialPersister;

    @StringProperty(
            description = "The name of the Remember-Me cookie." +
                    "<p>" +
                    "If this name is changed, the Airlock Gateway has to be reconfigured to pass-through and encrypt this cookie." +
                    "</p>",
            optional = true,
            defaultValue = "RememberMe",
            exampleValues = "RememberMe"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String cookieName;

    @StringProperty(
            description = "The domain for which the cookie is set. If left empty, it will be automatically " +
                    "be sent back only to the originating domain which set the cookie in the first place.",
            optional = true,
            exampleValues = {"www.company.example", "company.example"}
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String cookieDomain;

    // The default is the placeholder itself, so unless another path is configured, getCookiePath
    // returns whatever frontend path its caller passes.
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
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String cookiePath;

    // A compile-time constant, which its use inside the cookiePath annotation requires.
    // getCookiePath compares it by exact string equality, so a padded or lower-case variant counts
    // as a literal path.
    public static final String ENTRYPATH = "%ENTRYPATH%";

    private Duration cookieLifetimeDuration;
    private Optional<Duration> cookieIdleTimeoutDuration;

    // Sets only the six configured fields and leaves both derived durations null. A built instance
    // needs parseCookieTimeouts, which is callable from this package, before the duration getters
    // return values.
    @Builder
    public JspRememberMeConfig(String cookieLifetime, String cookieIdleTimeout, CredentialPersister credentialPersister,
            String cookieName, String cookieDomain, String cookiePath) {
        this.cookieLifetime = cookieLifetime;
        this.cookieIdleTimeout = cookieIdleTimeout;
        this.credentialPersister = credentialPersister;
        this.cookieName = cookieName;
        this.cookieDomain = cookieDomain;
        this.cookiePath = cookiePath;
    }

    // Static, so it works on the raw PluginConfiguration before any instance exists. A
    // ConfigurationException from the lifetime check ends the method before the idle timeout is
    // checked.
    @ConfigurationValidator
    public static void checkCookieTimeouts(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        DurationValidator.validateDurationFieldIfSet(config, COOKIE_LIFETIME_FIELD, env, context);
        DurationValidator.validateDurationFieldIfSet(config, COOKIE_IDLE_TIMEOUT_FIELD, env, context);
    }

    // The lifetime is parsed as given, while the idle timeout is null-checked first because it has
    // no default.
    @AfterConfigActivation
    void parseCookieTimeouts() {
        // An exception from DurationParser here propagates out of this method, and
        // cookieIdleTimeoutDuration is then not assigned.
        cookieLifetimeDuration = new DurationParser(cookieLifetime).getDuration();
        // A null idle timeout means no idle limit, so it becomes an empty Optional instead of
        // going to the parser.
        if (cookieIdleTimeout == null) {
            cookieIdleTimeoutDuration = Optional.empty();
        } else {
            // A set value such as "8h" is wrapped in an Optional. An exception the parser raises
            // for it is not caught here.
            cookieIdleTimeoutDuration = Optional.of(new DurationParser(cookieIdleTimeout).getDuration());
        }
    }

    // Returns the caller's path when the configured value is exactly the placeholder. With
    // "%ENTRYPATH%" configured and "/auth" passed, the result is "/auth"; with "/" configured, it
    // is "/" whatever is passed.
    public String getCookiePath(String currentFrontendPath) {
        // the placeholder stands for the path of the current frontend
        if (ENTRYPATH.equals(cookiePath)) {
            return currentFrontendPath;
        }

        // Any other value is returned unchanged, including null on an instance built without a
        // path.
        return cookiePath;
    }

    public CredentialPersister getCredentialPersister() {
        return credentialPersister;
    }

    public String getCookieName() {
        return cookieName;
    }

    // Null when no domain is configured, since the property is optional and has no default.
    @Nullable
    public String getCookieDomain() {
        return cookieDomain;
    }

    public Duration getCookieLifetimeDuration() {
        return cookieLifetimeDuration;
    }

    // Also null, not an empty Optional, before parseCookieTimeouts has run.
    public Optional<Duration> getCookieIdleTimeoutDuration() {
        return cookieIdleTimeoutDuration;
    }
}
