/*
 * Holds the settings of an interactive authentication-flow step that verifies credentials and
 * stores the verified attributes in the flow session, and it requires an earlier step to have
 * identified the user. The plugin and property annotations describe each field as a configuration
 * property. @Groups lists the order of the property groups and which groups are open, with the
 * username-claim group name taken from SsiConfigGroups. The Lombok builder is the intended way to
 * create an instance: it calls the package-private constructor, which passes the common flow-step
 * settings to AbstractInteractiveFlowStepConfig and then stores the SSI-specific values. @Getter
 * generates read access to every field.
 */
package com.taldezo.iam.ssi.application.configuration.step;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.ssi.application.configuration.SsiAttributeConfig;
import com.taldezo.iam.ssi.application.configuration.SsiClaimConfig;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiVerificationStep;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * The SSI authentication step stores all verified attributes in the flow session, from which they can be read
 * using the SSI verification data provider. It requires a preceding step which identifies the user.
 */
@Getter
@NoArgsConstructor
@Plugin(displayName = "SSI Authentication Step",
        description = "The SSI authentication step stores all verified attributes in the flow session, " +
                      "from which they can be read using the 'SSI Verification Data Provider'. " +
                      "It differs from the 'SSI Passwordless Authentication Step' in that this step requires a preceding step " +
                      "which identifies the user." +
                      "<p>The authentication step, passwordless authentication step, and verification step all use the same UI. " +
                      "If translations need to differentiate between them,\n " +
                      "use <a href='https://docs.taldezo.com/iam/latest/index/1642782415579.html'>customization with the design kit</a>.</p>" +
                      "<p><b>This feature is incubating. Please consult the documentation for more information.</b></p>")
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
@NextActions(SsiVerificationStep.SsiVerificationActions.class)
@Groups(
        openGroups = {
                "Basic Settings",
                SsiConfigGroups.SSI_USERNAME_CLAIM_SETTINGS
        },
        groupSequence = {
                "Basic Settings",
                SsiConfigGroups.SSI_USERNAME_CLAIM_SETTINGS,
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings"
        }
)
public final class SsiAuthenticationStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForAuthenticationFlows {

    // Declared non-optional, so the configuration requires a service. It is in "Basic Settings",
    // the first group in the sequence and one of the two groups that are open.
    @PluginProperty(description = "The SSI service to be used by this step.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SsiServiceConfig service;

    // Required, and it must name a proof schema that exists on the configured service. This field
    // therefore depends on the service field above it, and changing the service can make this name
    // invalid.
    @StringProperty(displayName = "Proof Schema Name",
            description = "<p>Restricts credential to this proof schema name.</p>\n" +
                          "<p>This schema name must exist on the configured service. The proof schema defines which " +
                          "attributes are requested from the user, see\n" +
                          "<a href='https://docs.procivis.ch/core/proof-schema-management'>Procivis Documentation</a> " +
                          "for more information.</p>",
            exampleValues = {"Airlock Customer"},
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String proofSchemaName;

    // Required. Together with userNameAttribute, it selects which credential and which attribute
    // in it supply the username. That is why both fields are in the username-claim group.
    @StringProperty(description = "Name of the credential schema from which to extract the username attribute.",
            exampleValues = {"Person with Age Check"},
            optional = false)
    @GroupProperty(groupIdentifier = SsiConfigGroups.SSI_USERNAME_CLAIM_SETTINGS)
    private String credentialSchemaName;

    // Marked optional. The property's own text says an empty list accepts credentials from any
    // issuer. When the instance comes from the builder and no trustedIssuer calls are made,
    // @Singular yields an empty list rather than null. The no-argument constructor leaves the
    // field null.
    @StringListProperty(description = "Restricts credential to these issuer DIDs. " +
                                      "If left empty, a credential is accepted from any issuer.",
            exampleElements = {"did:key:zDnaedCJsgVRW7Ap4p7fa8squDoX5h4SVJ5EjdeQ3pZNw73nQ"},
            minElements = 1,
            optional = true)
    @GroupProperty(groupIdentifier = SsiConfigGroups.SSI_USERNAME_CLAIM_SETTINGS)
    private List<String> trustedIssuers;

    // Required attribute whose value identifies the user. The property text says the value may be
    // turned into a User ID by the flow's username transformers, after the step-level transformers
    // declared below.
    @PluginProperty(description = "Attribute in the schema which identifies the user. " +
                                  "The received attribute value can be transformed to a User ID with the username " +
                                  "transformers configured for the authentication flow.",
        optional = false)
    @GroupProperty(groupIdentifier = SsiConfigGroups.SSI_USERNAME_CLAIM_SETTINGS)
    private SsiAttributeConfig userNameAttribute;
    
    // Order in the list matters, since these transformers run as a chain ahead of the flow's own
    // chain. A transformer here that interrupts the chain also stops the flow-level
    // transformations. Through the builder, an unset list becomes empty instead of null because of
    // @Singular.
    @PluginListProperty(displayName = "Username Transformation",
            description = "Transforms the username obtained from the verifiable credential. The " +
                          "transformation precedes the flow's Username Transformation. " +
                          "If one of the transformers configured " +
                          "here interrupts the transformation chain, username transformations in the authentication " +
                          "flow's configuration will be skipped.",
            optional = true)
    @GroupProperty(groupIdentifier = SsiConfigGroups.SSI_USERNAME_CLAIM_SETTINGS)
    private List<UsernameTransformer> usernameTransformers;
    
    // Each element asks for attributes and predicates from one separate credential. This list is
    // in addition to the credential named by credentialSchemaName. Through the builder, entries
    // are added one at a time with additionalClaim, and none gives an empty list.
    @PluginListProperty(description = "The list of additional claims to be requested from the holder.\n" +
                                      "Each item in the list specifies the attributes and predicates to be obtained from a single verifiable credential.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<SsiClaimConfig> additionalClaims;

    // Names the failed-attempt counter for this step, and maxLength is tied to the lock-reason
    // limit so the ID fits there. For example, two SSI steps both left at "SSI" share one counter,
    // so a success on one resets the other. The default "SSI" is property metadata only: the
    // constructor stores whatever the builder passes, so omitting it in the builder leaves null.
    @StringProperty(displayName = "Authentication Method ID",
            description = "The identifier of the authentication method for this step. Since the authentication method is also the identifier for failed login " +
                          "attempts for this step, distinct identifiers must be chosen if multiple instances of the same step " +
                          "type are used to check different credentials (e.g., two password step instances check two different passwords)." +
                          "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. " +
                          "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>" +
                          "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. " +
                          "Assuming an attacker knows the user's password 1, " +
                          "they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by " +
                          "performing a successful login on flow A." +
                          "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, " +
                          "to PASSWORD1 and PASSWORD2, respectively.</p>",
            defaultValue = "SSI",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    /**
     * Constructor of the plugin. All fields in the builder are given to this constructor. Therefore the constructor
     * must be one-on-one with the builder implementation. The constructor is hidden (package private); use the builder
     * instead.
     */
    @Builder
    SsiAuthenticationStepConfig(
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            SsiServiceConfig service,
            String proofSchemaName,
            String credentialSchemaName,
            @Singular List<String> trustedIssuers,
            @Singular List<UsernameTransformer> usernameTransformers,
            SsiAttributeConfig userNameAttribute,
            String authenticationMethodId,
            @Singular List<SsiClaimConfig> additionalClaims) {
        // Forwards the ten common flow-step parameters by position, in the superclass's order.
        // Swapping the two FlowConditionConfig arguments (skip and pre) or the two
        // ValueMapProviderConfig lists would still compile but would silently swap their meaning.
        super(
                skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                interactiveGotoTargets,
                dynamicStepActivations,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes);
        // The SSI-specific values are stored as passed, with no null checks or defaulting. Any
        // validation of required fields is therefore left to whatever reads the configuration.
        this.service = service;
        this.proofSchemaName = proofSchemaName;
        this.credentialSchemaName = credentialSchemaName;
        // With the builder, this is the list that @Singular builds from trustedIssuer calls. A
        // caller-supplied list reaches the field only through the constructor, which is
        // package-private.
        this.trustedIssuers = trustedIssuers;
        this.userNameAttribute = userNameAttribute;
        // The parameter order differs from the field order (usernameTransformers comes before
        // userNameAttribute among the parameters). This does no harm because the builder sets
        // values by name, but a direct positional call must follow the parameter list.
        this.usernameTransformers = usernameTransformers;
        // Stored without applying the "SSI" default from the property annotation. A null here
        // means no ID was given to the builder.
        this.authenticationMethodId = authenticationMethodId;
        // Like the other @Singular lists, this one is empty rather than null when the builder
        // receives no claims.
        this.additionalClaims = additionalClaims;
    }
}
