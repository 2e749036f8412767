package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import static com.taldezo.iam.flow.shared.application.configuration.valueprovider.UserStatisticsValueMapProviderConfig.*;

import com.taldezo.iam.common.application.configuration.event.EventReadyValueMapProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Provides some statistics about login attempts of the user.
 */
@Builder
@NoArgsConstructor
@Plugin(description =
        "<p>Provides some login statistics of the user.</p>"
        + "<p>Currently, the following values are provided:<ul>"
        + "<li><b>" + LATEST_SUCCESSFUL_LOGIN_KEY + "</b>: date of the latest successful login (if available).</li>"
        + "<li><b>" + SECOND_LATEST_SUCCESSFUL_LOGIN_KEY + "</b>: date of the second-latest successful login (if available).</li>"
        + "<li><b>" + TOTAL_LOGINS_KEY + "</b>: total number of successful logins.</li>"
        + "<li><b>" + FAILED_LOGINS_KEY + "</b>: number of failed login attempts since the latest successful login.</li>"
        + "<li><b>" + LATEST_LOGIN_ATTEMPT_KEY + "</b>: date of the latest login attempt (successful or not, if available).</li>"
        + "<li><b>" + FIRST_LOGIN_KEY + "</b>: date of the first ever successful login (if available).</li>"
        + "<li><b>" + SELF_REGISTRATION_DATE_KEY + "</b>: date of the self-registration (if available).</li>"
        + "<li><b>" + LOCK_DATE_KEY + "</b>: date when the user was locked (if available).</li>"
        + "<li><b>" + LATEST_UNLOCK_ATTEMPT_KEY + "</b>: date of the latest unlock attempt (if available).</li>"
        + "<li><b>" + UNLOCK_ATTEMPTS_KEY + "</b>: number of unlock attempts.</li>"
        + "<li><b>" + LOCK_REASON_KEY + "</b>: reason for locking the user (if available).</li>"
        + "<li><b>" + SELF_REGISTERED_KEY + "</b>: whether the user is self-registered.</li>"
        + "<li><b>" + LOCKED_KEY + "</b>: whether the user is locked.</li>"
        + "<li><b>" + VALID_KEY + "</b>: whether the user is valid.</li>"
        + "<li><b>" + VALID_FROM_KEY + "</b>: date from which the user is valid (if available).</li>"
        + "<li><b>" + VALID_TO_KEY + "</b>: date until which the user is valid (if available).</li>"
        + "</ul></p>",
        displayName = USER_STATS_MAP_PROVIDER_DISPLAY_NAME)
public class UserStatisticsValueMapProviderConfig implements ValueMapProviderConfig, EventReadyValueMapProviderConfig {

    // These values are compile-time constants because the @Plugin annotation concatenates them
    // into its description and display name, and annotation values must be constant expressions.
    // Keep each one a static final String with a literal value. The class declares no configurable
    // properties, so the generated builder and the no-argument constructor both create an instance
    // with nothing to set. Each *_KEY constant is the map key under which the matching statistic
    // is listed in the plugin description. Renaming a key changes the documented name as well as
    // the key that consumers of the map must look up. The description marks most date entries and
    // the lock reason with "if available", so consumers must expect some of those keys to have no
    // value for a given user.
    public static final String USER_STATS_MAP_PROVIDER_DISPLAY_NAME = "User Statistics Map";

    /**
     * The key of the latest successful login date value.
     */
    public static final String LATEST_SUCCESSFUL_LOGIN_KEY = "latest-successful-login";
    /**
     * The key of the second latest successful login date value.
     */
    public static final String SECOND_LATEST_SUCCESSFUL_LOGIN_KEY = "second-latest-successful-login";
    /**
     * The key of the total logins value.
     */
    public static final String TOTAL_LOGINS_KEY = "total-logins";
    /**
     * The key of the first successful login date value.
     */
    public static final String FIRST_LOGIN_KEY = "first-login";
    /**
     * The key of the latest login attempt date value.
     */
    public static final String LATEST_LOGIN_ATTEMPT_KEY = "latest-login-attempt";
    /**
     * The key of the failed logins value.
     */
    public static final String FAILED_LOGINS_KEY = "failed-logins";
    /**
     * The key of the self-registration date value.
     */
    public static final String SELF_REGISTRATION_DATE_KEY = "self-registration-date";
    /**
     * The key of the lock date value.
     */
    public static final String LOCK_DATE_KEY = "lock-date";
    /**
     * The key of the latest unlock attempt date value.
     */
    public static final String LATEST_UNLOCK_ATTEMPT_KEY = "latest-unlock-attempt";
    /**
     * The key of the unlock attempts value.
     */
    public static final String UNLOCK_ATTEMPTS_KEY = "unlock-attempts";
    /**
     * The key of the lock reason value.
     */
    public static final String LOCK_REASON_KEY = "lock-reason";
    /**
     * The key of the self-registered value.
     */
    public static final String SELF_REGISTERED_KEY = "self-registered";
    /**
     * The key of the locked value.
     */
    public static final String LOCKED_KEY = "locked";
    /**
     * The key of the valid value.
     */
    public static final String VALID_KEY = "valid";
    /**
     * The key of the valid from value.
     */
    public static final String VALID_FROM_KEY = "valid-from";
    /**
     * The key of the valid to value.
     */
    public static final String VALID_TO_KEY = "valid-to";
}
