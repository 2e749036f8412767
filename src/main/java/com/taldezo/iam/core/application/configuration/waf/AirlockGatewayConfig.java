/*
 * Describes reverse-proxy gateway settings as a plugin configuration whose annotated fields carry
 * descriptions, defaults and a grouping into basic and advanced settings. Lombok generates a
 * builder, a no-argument constructor, an all-arguments constructor over the four instance fields
 * in declaration order, and getters for the two cookie names and the audit token type. The audit
 * token type is an enum whose constants each compute the token text from a session ID and a
 * username, so callers pick a constant and pass both values to getAuditTokenValue.
 */
package com.taldezo.iam.core.application.configuration.waf;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = AirlockGatewayConfig.AIRLOCK_GATEWAY_SETTINGS_DISPLAY_NAME,
        description = "Configuration for Airlock Gateway (WAF) running in front of Airlock IAM. While active, IAM parses HTTP request\n" +
                "environment cookies.\n"
)
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = {"Basic Settings"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AirlockGatewayConfig implements GatewayConfig {

    // Display name referenced by the @Plugin annotation above, so it must stay a compile-time
    // constant.
    public static final String AIRLOCK_GATEWAY_SETTINGS_DISPLAY_NAME = "Airlock Gateway Settings";
    public static final String GATEWAY_CONFIG_PROPERTY_BASE_DESCRIPTION = "Settings regarding an Airlock Gateway or Airlock Microgateway reverse proxy placed in" +
            " front of Airlock IAM.";
    // Extends the base description with a paragraph on what is lost when no gateway settings
    // exist; both strings are compile-time constants built by concatenation, so they can be used
    // in annotations.
    public static final String GATEWAY_CONFIG_PROPERTY_DESRIPTION = GATEWAY_CONFIG_PROPERTY_BASE_DESCRIPTION +
            "<p>If no settings are configured, extra information from the reverse proxy will not be available and it may be harder" +
            " to correlate log messages that are written to different log files.</p>";

    // Chooses between adding roles to the gateway session and replacing them; it is read through
    // mustAddCredentialsToSession rather than a Lombok getter.
    @BooleanProperty(
            description = "Usually, existing roles should be kept, i.e., the roles granted to a user in Airlock IAM should be\n" +
                    "<i>added</i> to the existing set of roles of an Airlock Gateway session. This is achieved by using the\n" +
                    "Airlock Control Cookie command <code>ADD_CREDENTIALS</code>. If every identity propagation shall\n" +
                    "<i>replace</i> all previously set roles, disable this property, which results in the Airlock Control Cookie\n" +
                    "command <code>SET_CREDENTIALS</code>.",
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean addCredentialsToSession;

    // Used as the defaultValue of the two cookie properties below; annotation attributes need
    // constant expressions, which is why these are static final.
    public static final String DEFAULT_AIRLOCK_CONTROL_COOKIE_NAME = "AL_CONTROL";
    public static final String DEFAULT_ENV_COOKIE_PREFIX = "AL_ENV_";

    @StringProperty(
            description = "<p>The name of the control cookie used to communicate with the Airlock Gateway (WAF) backend control API.\n" +
                    "This must be the same as configured in Airlock.</p>\n" +
                    "<p>A control cookie is set after successful authentication with the roles granted to the user as\n" +
                    "credentials/roles. Additionally, a new session ID is generated (to prevent session fixation attacks) and the\n" +
                    "global session ID is set as audit token.</p>\n" +
                    "<p>This property also enables so-called \"session tickets\". After successful authentication the user's name\n" +
                    "and the granted roles are stored in the current session plus a session ticket cookie including this\n" +
                    "information is stored in the Airlock Gateway cookie store. The session ticket is needed to re-authenticate\n" +
                    "any new session later.</p>",
            defaultValue = DEFAULT_AIRLOCK_CONTROL_COOKIE_NAME,
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Getter
    private String controlCookieName;

    @StringProperty(
            description = "The name of the prefix that Airlock Gateway (WAF) prepends to all environment cookies it sends to its\n" +
                    "backends. This must be the same as configured in Airlock Gateway. It is used to extract, for example, the\n" +
                    "client IP address or the client certificate.",
            defaultValue = DEFAULT_ENV_COOKIE_PREFIX,
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Getter
    private String environmentCookiePrefix;

    // Lombok adds getDisplayValue and a constructor taking the display label, which each constant
    // passes in its declaration.
    @Getter
    @AllArgsConstructor
    public enum AuditTokenType implements EnumPropertyTranslator {

        USERNAME("Username") {
            @Override
            public String getAuditTokenValue(String pSessionId, String pUsername) {
                return pUsername;
            }
        },
        SESSION_ID("SessionID") {
            @Override
            public String getAuditTokenValue(String pSessionId, String pUsername) {
                return pSessionId;
            }
        },
        USERNAME_AND_SESSION_ID("Username and SessionID") {
            @Override
            public String getAuditTokenValue(String pSessionId, String pUsername) {
                // Joins the two values with a hyphen, e.g. username alice and session ab12 give
                // alice-ab12; a null argument appears as the text null.
                return pUsername + "-" + pSessionId;
            }
        },
        NONE("None") {
            @Override
            public String getAuditTokenValue(String pSessionId, String pUsername) {
                // Ignores both arguments and yields an empty token rather than null.
                return "";
            }
        };


        private final String displayValue;


        /**
         * Each constant overrides this, so the chosen type alone decides how the token text is
         * built from the two inputs.
         */
        public abstract String getAuditTokenValue(String pSessionId, String pUsername);

    }

    // The declared default is the constant name USERNAME, not its display label Username.
    @EnumProperty(
            description = "<p>Type of the audit token set in the Airlock Gateway (WAF) after the authentication.</p>\n" +
                    "<ul>\n" +
                    "<li>\"Username\": The audit token contains just the username.</li>\n" +
                    "<li>\"SessionID\": The audit token contains just the session id.</li>\n" +
                    "<li>\"Username and SessionID\": The audit token contains the username followed by a \"-\" and the session ID.</li>\n" +
                    "<li>\"None\": The audit token is empty.</li>" +
                    "</ul>",
            defaultValue = "USERNAME",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private AuditTokenType auditToken;

    // Named accessor for the boolean flag, which has no Lombok getter.
    public boolean mustAddCredentialsToSession() {
        return addCredentialsToSession;
    }

}
