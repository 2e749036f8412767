package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FADeviceUsedForLoginPredicateConfig} is a predicate which returns true for the device
 * that was most recently used to log in the current user in an authentication flow.<br>
 * In all other cases (e.g. logins without 2FA), the predicate is false for each device.
 *
 * <p><b>Note:</b><br>
 * This predicate should only be used in following flows since in the other flows,
 * we do not have the information about the login.
 * <ul>
 * <li> 2FA authentication flow
 * <li> 2FA protected self-service flow
 * </ul>
 */
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@Plugin(
    displayName = "Device Was Used For Login Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "This plugin returns true for the one device which was used most recently for login "
        + "in an authentication flow of the current user session.<br>"
        + "In case Airlock 2FA was not used for login, the condition is false for every device.<p>"
        + "<b>Note:</b>This predicate should only be used in authentication and protected self-service flows "
        + "since the other flows do not contain information on the last device used for login."
)
public final class Airlock2FADeviceUsedForLoginPredicateConfig implements Airlock2FADevicePredicateConfig {

}
