/*
 * Plugin configuration for user locking in the admin app. It holds the lock reasons an
 * administrator can pick, optional temporary-locking display settings and how open sessions are
 * treated when a user is locked. Lombok supplies a builder and both constructors, so it can be
 * filled by the plugin framework or built in code. The two optional settings are read through
 * Optional-returning accessors, while lock reasons use a plain getter.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.admin.application.service.user.SessionLockBehavior;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

import static java.util.Optional.ofNullable;

/**
 * The description text is shown to whoever edits this plugin's configuration, so it is user-facing
 * wording rather than code documentation.
 */
@Plugin(
        description = "<p>This plugin defines the lock reasons admins can select when locking users, the behavior when users are locked\n"
                + "temporarily, and the handling of active user sessions at the time of locking.</p>\n"
                + "<p>Users may be locked automatically (e.g. after a certain amount of failed logins) or manually by the administrator.</p>",
        displayName = "Locking Settings (Adminapp)")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LockingSettings {

    /**
     * Wraps the nullable field so callers have to handle the unset case. It returns
     * Optional.empty() when the optional property was not configured or the builder left it unset.
     */
    public Optional<TemporaryLockingConfig> getTemporaryLockingConfig() {
        return ofNullable(temporaryLockingConfig);
    }

    public Optional<SessionLockBehavior> getSessionLockBehavior() {
        return ofNullable(sessionLockBehavior);
    }

    /// FIELDS ///

    @StringListProperty(
            description = "<p>Identity strings that define the lock reasons administrators can select when manually locking a user.\n"
                    + "Typically, these strings are set to the locale identifiers used with translation.</p>\n"
                    + "<p>The following manual lock reasons are predefined:\n"
                    + "<table>\n"
                    + "<tr><td>LockReason.InitiatedByUser</td><td> = \"Requested by user\"</td></tr>\n"
                    + "<tr><td>LockReason.InitiatedByAdmin</td><td> = \"Locked by administrator\"</td></tr>\n"
                    + "</table>"
                    + "</p>\n",
            exampleElements = {
                    "LockReason.InitiatedByUser",
                    "LockReason.InitiatedByAdmin"
            },
            defaultValue = {
                    "LockReason.InitiatedByUser",
                    "LockReason.InitiatedByAdmin"
            },
            optional = true
    )
    @Getter
    private List<String> lockReasons;

    /**
     * Optional, so the field stays null when not configured. Reach it only through
     * getTemporaryLockingConfig().
     */
    @PluginProperty(
            displayName = "Temporary Locking",
            description = "Settings for displaying temporary locking information on the user detail page.\n"
                    + "These should be the same settings as those used in the Loginapp to ensure consistent locking durations.",
            optional = true
    )
    @Nullable
    private TemporaryLockingConfig temporaryLockingConfig;

    @PluginProperty(
            description = "<p>Defines how to handle existing user sessions at the time of locking.</p>\n"
                    + "<p>Note: Only applicable if the Adminapp is deployed behind the same Airlock Gateway (WAF) as the Loginapp.</p>",
            optional = true
    )
    private SessionLockBehavior sessionLockBehavior;

}
