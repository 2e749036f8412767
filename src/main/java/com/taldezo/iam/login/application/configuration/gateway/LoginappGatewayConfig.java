/*
 * Holds gateway settings for the login application and derives two objects from them. The
 * annotated fields are filled either by the framework, through the no-argument constructor, or by
 * the builder-annotated constructor. After activation, initializeAirlockGatewaySettings copies
 * four of the fields into a separate gateway configuration object, which getAirlockGatewaySettings
 * then returns unchanged. getSettings instead rebuilds WAF settings on every call from the control
 * cookie name and the environment cookie prefix. The removed-roles mappings and the lockout
 * threshold reach callers only through their getters and are part of neither derived object.
 */
package com.taldezo.iam.login.application.configuration.gateway;

import com.taldezo.iam.common.application.configuration.gateway.GatewayLoginappConfig;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.flow.shared.application.configuration.RemovedRolesMapping;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

@Plugin(description = "Gateway settings for the Loginapp. These settings are essential to ensure correct and secure behavior if "
        + "Airlock IAM is deployed behind an Airlock Gateway.",
        displayName = "Airlock Gateway Settings (Loginapp)")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Advanced Settings"})
@Getter
@NoArgsConstructor
public final class LoginappGatewayConfig implements GatewayLoginappConfig {

    // Optional, so it stays null when the builder leaves it out. The class-level getter returns it
    // as it is.
    @PluginListProperty(optional = true,
            description = "<p>Airlock Gateway can indicate (using an environment cookie) that roles have been dropped. "
                    + "Dropped roles can be mapped to tags in Airlock IAM that should be dropped as a consequence.</p>")
    // Group: Basic Settings:
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<RemovedRolesMapping> removedRolesMappings;

    // Boxed so that an unset value stays null, which the custom getter below turns into an empty
    // Optional. The minValue bound applies to configured values; the constructor stores whatever
    // it is given.
    @IntegerProperty(optional = true,
            minValue = 0,
            exampleValues = {0, 500, 800},
            displayName = "Client Fingerprinting Lockout Threshold",
            description = "<p>\n"
                    + "\tIf the Airlock Gateway terminates a session because of a high client fingerprinting (CFP) "
                    + "score, IAM is\n"
                    + "\tinformed about this as part of the Airlock Gateway logout propagation.<br>\n"
                    + "\tThis property defines a CFP score threshold: If the CFP score reported by the Airlock "
                    + "Gateway is above\n"
                    + "\tor equal to the threshold, the user account is locked in IAM.\n"
                    + "\tThis way not only the current Airlock Gateway session is terminated but also the user "
                    + "account is locked\n"
                    + "\tfor further login attempts. The user can't unlock his account by using the \"Unlock "
                    + "Self-Service\".\n"
                    + "</p>\n"
                    + "<p>\n"
                    + "\tNote: Ensure that the logout propagation path in the corresponding Airlock Gateway mapping for IAM\n"
                    + "\tpoints to the corresponding REST endpoint.\n"
                    + "</p>\n"
                    + "<p>\n"
                    + "\tPlease refer to the Airlock Gateway manual for further information about client fingerprinting.\n"
                    + "</p>")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Integer clientFingerprintingLockoutThreshold;

    // A primitive boolean, so a builder call that omits it passes false, not the annotated default
    // of true.
    @BooleanProperty(optional = true,
            defaultValue = "true",
            description = "Usually, existing roles should be kept, i.e., the roles granted to a user in Airlock IAM "
                    + "should be\n"
                    + "<i>added</i> to the existing set of roles of an Airlock Gateway session. This is achieved by using "
                    + "the\n"
                    + "Airlock Control Cookie command <code>ADD_CREDENTIALS</code>. If every identity propagation "
                    + "shall\n"
                    + "<i>replace</i> all previously set roles, disable this property, which results in the Airlock "
                    + "Control Cookie\n"
                    + "command <code>SET_CREDENTIALS</code>.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean addCredentialsToSession;

    // Like the other string settings, a builder call that omits it leaves null rather than the
    // annotated default.
    @StringProperty(optional = true,
            defaultValue = "AL_CONTROL",
            description = "<p>The name of the control cookie used to communicate with the Airlock Gateway (WAF) backend control API.\n"
                    + "This must be the same as configured in Airlock.</p>\n"
                    + "<p>A control cookie is set after successful authentication with the roles granted to the user as\n"
                    + "credentials/roles. Additionally, a new session ID is generated (to prevent session fixation attacks) and the\n"
                    + "global session ID is set as audit token.</p>\n"
                    + "<p>This property also enables so-called \"session tickets\". After successful authentication the user's name\n"
                    + "and the granted roles are stored in the current session plus a session ticket cookie including this\n"
                    + "information is stored in the Airlock Gateway cookie store. The session ticket is needed to re-authenticate\n"
                    + "any new session later.</p>")
    // Group: Advanced Settings:
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String controlCookieName;

    // Read twice: by getSettings through the factory, and once more when it is copied into the
    // derived gateway configuration at activation.
    @StringProperty(optional = true,
            defaultValue = "AL_ENV_",
            description = "The name of the prefix that Airlock Gateway (WAF) prepends to all environment cookies it sends to its\n"
                    + "backends. This must be the same as configured in Airlock Gateway. It is used to extract, for example, the\n"
                    + "client IP address or the client certificate.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String environmentCookiePrefix;

    // Passed unchanged into the derived gateway configuration. A builder call that omits it leaves
    // null, not USERNAME.
    @EnumProperty(defaultValue = "USERNAME",
            optional = true,
            description = "<p>Type of the audit token set in the Airlock Gateway (WAF) after the authentication.</p>\n"
                    + "<ul>\n"
                    + "<li>\"Username\": The audit token contains just the username.</li>\n"
                    + "<li>\"SessionID\": The audit token contains just the session id.</li>\n"
                    + "<li>\"Username and SessionID\": The audit token contains the username followed by a \"-\" "
                    + "and the session ID.</li>\n"
                    + "<li>\"None\": The audit token is empty.</li>"
                    + "</ul>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private AirlockGatewayConfig.AuditTokenType auditToken;

    // Derived state with no Lombok getter. The constructor never sets it, so it stays null until
    // initializeAirlockGatewaySettings runs, and getAirlockGatewaySettings returns null before
    // activation.
    @Getter(AccessLevel.NONE)
    private AirlockGatewayConfig initializedAirlockGatewayConfig;

    // Builder target covering every configurable field but not the derived one. Lombok builds the
    // builder from these parameters, while the class-level annotations add the getters and the
    // no-argument constructor.
    @Builder
    public LoginappGatewayConfig(List<RemovedRolesMapping> removedRolesMappings,
            Integer clientFingerprintingLockoutThreshold, boolean addCredentialsToSession, String controlCookieName,
            String environmentCookiePrefix, AirlockGatewayConfig.AuditTokenType auditToken) {
        this.removedRolesMappings = removedRolesMappings;
        this.clientFingerprintingLockoutThreshold = clientFingerprintingLockoutThreshold;
        this.addCredentialsToSession = addCredentialsToSession;
        this.controlCookieName = controlCookieName;
        this.environmentCookiePrefix = environmentCookiePrefix;
        this.auditToken = auditToken;
    }

    // Delegates to the factory on every call, so the result always reflects the current cookie
    // name and prefix and does not depend on activation having run.
    public WafSettings getSettings() {
        return LoginappGatewaySettingsFactory.wafSettings(this);
    }

    // Runs after configuration activation. The PMD suppression stops the method from being flagged
    // as unused. It passes auditToken, environmentCookiePrefix, addCredentialsToSession and
    // controlCookieName through the builder initializer and leaves out the removed-roles mappings
    // and the lockout threshold. Running it again replaces the stored object.
    @AfterConfigActivation
    @SuppressWarnings("PMD.UnusedPrivateMethod")
    void initializeAirlockGatewaySettings() {
        initializedAirlockGatewayConfig = PluginPropertyBuilderInitializer.builder(AirlockGatewayConfig.AirlockGatewayConfigBuilder.class)
                        .auditToken(auditToken)
                        .environmentCookiePrefix(environmentCookiePrefix)
                        .addCredentialsToSession(addCredentialsToSession)
                        .controlCookieName(controlCookieName)
                        .build();
    }

    // Returns the object stored at activation rather than rebuilding it, so it matches the field
    // values as they were when initialization last ran.
    public AirlockGatewayConfig getAirlockGatewaySettings() {
        return initializedAirlockGatewayConfig;
    }

    // Because this method exists, Lombok does not generate a getter of the same name. A null
    // threshold gives Optional.empty(), while a configured 0 gives Optional.of(0), so zero stays
    // distinct from unset.
    public Optional<Integer> getClientFingerprintingLockoutThreshold() {
        return Optional.ofNullable(clientFingerprintingLockoutThreshold);
    }
}
