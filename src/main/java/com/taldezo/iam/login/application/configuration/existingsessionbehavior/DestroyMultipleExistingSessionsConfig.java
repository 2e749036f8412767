/*
 * Holds the settings for one way of handling existing sessions: four optional lists of context
 * data keys, split into session-ID keys and timestamp keys, each for login and for logout. Lombok
 * generates getters, a builder and both constructors. The framework can therefore create an empty
 * instance and fill the fields, or code can build one directly. No logic here links the lists to
 * each other.
 */
package com.taldezo.iam.login.application.configuration.existingsessionbehavior;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "Terminates multiple old sessions retrieved from the persistence layer directly without "
                        + "further notification after a successful login and upon logout. This is only used when "
                        + "there are multiple context data fields containing different sessions (e.g. mobile/web or "
                        + "for cross-domain use-cases where more than one session exists for the same user). For "
                        + "standard cases, \"Destroy Other User Session\" is sufficient to delete the old session.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DestroyMultipleExistingSessionsConfig implements ExistingUserSessionBehaviorConfig {

    /**
     * Optional, and with no initializer, so a builder call that omits it leaves null rather than
     * an empty list. Callers of the getter must handle both null and empty.
     */
    @StringListProperty(optional = true,
            displayName = "Login Session IDs",
            description = "List of keys corresponding to context data entries that store existing sessions "
                            + "of a user. All sessions found in these entries are terminated together "
                            + "with the global session upon successful login. Note that these additional sessions "
                            + "are also deleted if no global session exists.",
            exampleElements = "last_gsid_value_alt")
    private List<String> loginSessionContextDataKeys;

    /**
     * Meant to go with the login session keys, but nothing in this class checks that the two lists
     * have the same length or order.
     */
    @StringListProperty(optional = true,
            displayName = "Login Timestamps",
            description = "List of keys corresponding to context data entries that store the dates of the last "
                            + "update to session IDs. These dates will be updated to the current time after "
                            + "terminating all configured sessions upon login.",
            exampleElements = "last_gsid_date_alt")
    private List<String> loginDateContextDataKeys;

    /**
     * Same shape as the login session keys but read for logout. The example element equals the
     * login one, so one context data entry can be listed for both events.
     */
    @StringListProperty(optional = true,
            displayName = "Logout Session IDs",
            description = "List of keys corresponding to context data entries that store existing sessions "
                            + "of a user. All sessions found in these entries are terminated together "
                            + "with the global session upon logout. Note that these additional sessions "
                            + "are also deleted if no global session exists.",
            exampleElements = "last_gsid_value_alt")
    private List<String> logoutSessionContextDataKeys;

    /**
     * Logout counterpart of the login timestamp keys. Like them, it stays null when the builder
     * omits it.
     */
    @StringListProperty(optional = true,
            displayName = "Logout Timestamps",
            description = "List of keys corresponding to context data entries that store the dates of the last "
                            + "update to session IDs. These dates will be updated to the current time after "
                            + "terminating all configured sessions upon logout.",
            exampleElements = "last_gsid_date_alt")
    private List<String> logoutDateContextDataKeys;
}
