/*
 * Configures a non-interactive flow step for Kerberos SPNEGO authentication, holding the keytab
 * path, service principal, username domain stripping and the authentication method ID used for
 * failed-attempt counting. Values are set from the annotated properties or through the builder
 * constructor. When the configuration is activated, a hook first warns about an interfering JVM
 * system property and then logs in a service Subject from the keytab through a JAAS LoginContext.
 * The Subject is kept in a field, and getServiceSubject returns it only after that login has
 * succeeded. Any login failure becomes an InitializeException.
 */
package com.taldezo.iam.authentication.application.configuration.kerberos;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.io.File;
import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The description tells administrators to route the KERBEROS_AUTHENTICATION_NOT_POSSIBLE error
 * code through On Failure Gotos to a fallback method.
 */
@Plugin(
		displayName = "Kerberos Authentication Step",
		description = """
				<p>Performs a Kerberos SPNEGO authentication handshake.</p>
				<p>If the client does not support Kerberos, the step fails with error code <tt>KERBEROS_AUTHENTICATION_NOT_POSSIBLE</tt>.
				Use On Failure Gotos on this error code (and possibly also on <tt>KERBEROS_TICKET_VERIFICATION_FAILED</tt>) to switch to an
				alternative authentication method.</p>"""
		)
@Groups(
		openGroups = {"Basic Settings"},
		groupSequence = {"Basic Settings", "Advanced Settings", "Flow Control"}
		)
@NextActions(value = AccessFlowStep.AccessStepActions.class)
@Getter
@NoArgsConstructor
public final class KerberosAuthStepConfig extends AbstractFlowStepConfig implements KerberosAuthStepConfigBase, StepConfigForAuthenticationFlows, NonInteractiveStepConfig {
    private static final ELogger LOG = ELoggerFactory.getLogger(KerberosAuthStepConfig.class);

    // If this JVM system property is set, activation logs a configuration error, because it would
    // interfere with SPNEGO.
    private static final String SUN_SECURITY_KRB5_PRINCIPAL = "sun.security.krb5.principal";

    // Must name an existing, readable file; its path is passed to KerberosLoginConfig for the
    // service login.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @FileProperty(description = "The path of the Kerberos keytab file to be used for Kerberos SPNEGO identity assertion.",
                optional = false, assureExistence = true, isFile = true, assureReadable = true,
                exampleValues = { "/etc/medusa.keytab" })
    private File keytabFile;
    // Used twice during activation: as the principal in the login configuration and as the
    // KerberosPrincipal placed in the service Subject, so a malformed name or a missing realm
    // fails activation.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(description = """
        The Kerberos Service Principal Name (SPN) associated with Airlock IAM. It is usually in the form
        <tt>HTTP/<i>&lt;FQDN&gt;</i></tt> or <tt>*</tt> to allow all SPNs present in the keytab file.<br/>
        Optionally, the realm can be specified if there's no default realm in the Kerberos configuration file or if
        the SPN is associated with a different realm/domain.""",
        optional = false,
        exampleValues = { "HTTP/login.iam.example", "HTTP/login.iam.example@REALM", "*" })
    private String servicePrincipal;
    // With the builder, this field is false unless it is set explicitly, whereas the annotated
    // default is true.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @BooleanProperty(description = "Strip the domain name part from the resulting username.",
                optional =  true,
                defaultValue =  "true")
    private boolean stripDomainFromUsername;

    // Names the counter for failed login attempts and is capped at the lock reason's maximum
    // length, so steps that check different credentials need distinct values.
    @GroupProperty( groupIdentifier = "Advanced Settings")
    @StringProperty(description = "The identifier of the authentication method for this step. Since the authentication method is also the "
                + "identifier for failed login attempts for this step, distinct identifiers must be chosen if multiple instances of "
                + "the same step type are used to check different credentials (e.g., two password step instances check two different "
                + "passwords).<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
                + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>"
                + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. "
                + "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, as the "
                + "'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A."
                + "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to "
                + "PASSWORD1 and PASSWORD2, respectively.</p>",
            displayName = "Authentication Method ID",
            defaultValue = "KERBEROS",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true)
    private String authenticationMethodId;

    // Not a configurable property: it stays null until createServiceSubject succeeds, and then
    // holds the Subject that the keytab login filled.
    private Subject serviceSubject;

    // Lombok exposes this constructor through a builder and passes the first eight arguments to
    // the superclass. serviceSubject is left unset, so built instances still need the activation
    // hook before getServiceSubject can be used.
    @Builder
    private KerberosAuthStepConfig(@Nullable FlowConditionConfig skipCondition,
            @Nullable FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, File keytabFile, String servicePrincipal,
            boolean stripDomainFromUsername, String authenticationMethodId) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        this.keytabFile = keytabFile;
        this.servicePrincipal = servicePrincipal;
        this.stripDomainFromUsername = stripDomainFromUsername;
        this.authenticationMethodId = authenticationMethodId;
    }

    public Subject getServiceSubject() {
        // Throws NullPointerException with this message if activation has not run or did not
        // complete the login.
        return Preconditions.checkNotNull(serviceSubject, "@AfterConfigActivation not called.");
    }

    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // The property check only logs, so activation goes on to the login even when the property
        // is set.
        checkKerberosSystemProperties();
        createServiceSubject();
    }

    private void checkKerberosSystemProperties() {
        if (System.getProperty(SUN_SECURITY_KRB5_PRINCIPAL) != null) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Kerberos related Java System Property \"" + SUN_SECURITY_KRB5_PRINCIPAL + "\" set to \""
                            + System.getProperty(SUN_SECURITY_KRB5_PRINCIPAL) + "\". Will interfere with Kerberos SPNEGO authentication!");
        }
    }

    private void createServiceSubject() throws InitializeException {
        try {
            // The login configuration is built from the keytab path and the same servicePrincipal
            // string that is used for the principal below.
            Configuration loginConfig = new KerberosLoginConfig(keytabFile.getPath(), servicePrincipal, false);
            Set<Principal> princ = Set.of(new KerberosPrincipal(servicePrincipal));
            // The Subject is not read-only and is given empty mutable credential sets, so the
            // login can add the keys it obtains.
            Subject sub = new Subject(false, princ, new HashSet<>(), new HashSet<>());

            // No callback handler is passed, so the login has to take its key material from the
            // configured keytab.
            LoginContext lc = new LoginContext("", sub, null, loginConfig);
            lc.login();
            // Guards the stored field: serviceSubject is only assigned a non-null Subject, and
            // activation fails otherwise.
            if (lc.getSubject() == null) {
                LOG.error(com.taldezo.iam.core.misc.tanserver.LogTypes.CONFIGURATION_ERROR, "Could not login Service Subject");
                throw new InitializeException("Could not login Service Subject");
            } else {
                serviceSubject = lc.getSubject();
                // normalizeSpace collapses the multi-line Subject text into a single log line.
                LOG.debug("Initialized Kerberos SPNEGO config for: " + StringUtils.normalizeSpace(lc.getSubject().toString()));
            }
        } catch (RuntimeException e) {
            // Covers unchecked failures during setup, such as KerberosPrincipal rejecting a name
            // like "HTTP/host" when no realm can be resolved, and reports them as an invalid
            // principal or realm.
            LOG.error(com.taldezo.iam.core.misc.tanserver.LogTypes.CONFIGURATION_ERROR,
                    "Invalid service principal name or invalid realm: " + servicePrincipal + ": " + e.getMessage());
            throw new InitializeException("Invalid service principal name or invalid realm: " + servicePrincipal + ": " + e.getMessage(), e);
        } catch (LoginException e) {
            // LoginException comes from lc.login(); it is wrapped with its cause so the activation
            // error keeps the Kerberos reason.
            LOG.error(com.taldezo.iam.core.misc.tanserver.LogTypes.CONFIGURATION_ERROR, "Could not login Service Subject:" + e.getMessage(), e);
            throw new InitializeException("Could not login the Service Subject:" + e.getMessage(), e);
        }
    }
}
