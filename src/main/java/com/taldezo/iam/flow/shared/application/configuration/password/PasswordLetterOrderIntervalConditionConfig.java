/*
 * Holds the one setting of a flow condition that limits how often a user may order a password
 * letter: an interval in days. getInterval turns the stored day count into a Duration. The @Plugin
 * description sets out the two cases in which the condition counts as true.
 */
package com.taldezo.iam.flow.shared.application.configuration.password;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor(force = true)
@Builder
@Plugin(
        displayName = PasswordLetterOrderIntervalConditionConfig.PASSWORD_LETTER_ORDER_INTERVAL_CONDITION_DISPLAY_NAME,
        description = "<p>Condition that is true, if one of the following conditions is met:</p>"
                + "<ul>"
                + "<li>The user has an active password order, which was ordered within the configured timeframe and has"
                + " not been processed yet (i.e. the order new password flag is \"true\"). Note that unprocessed"
                + " password orders from admins are not affected by this condition and will therefore be replaced by the"
                + " new order.</li>"
                + "<li>A password has been generated for the user within the configured timeframe (i.e. the \"latest"
                + " password generation date\" is within the configured timeframe). The generation date corresponds to"
                + " the time that either a password batch task has processed a password order, or an admin has manually"
                + " generated a password for the user.</ul>"
)
public class PasswordLetterOrderIntervalConditionConfig implements FlowConditionConfig {

    public static final String PASSWORD_LETTER_ORDER_INTERVAL_CONDITION_DISPLAY_NAME =
            "Password Letter Order Interval Condition";

    /**
     * optional = false and exampleValues = 7 only describe the property to the plugin
     * configuration. Nothing here checks the range, so 0 or a negative int is kept as given.
     */
    @IntegerProperty(
            displayName = "Interval [d]",
            description = "The number of days that a user is not allowed to order a password letter after"
                    + " ordering one.",
            exampleValues = 7,
            optional = false
    )
    private int intervalInDays;

    public Duration getInterval() {
        // Duration.ofDays counts each day as exactly 86,400 seconds, so 7 becomes PT168H. The
        // value 0 gives Duration.ZERO, and a negative count gives a negative Duration.
        return Duration.ofDays(intervalInDays);
    }
}
