/*
 * Holds the plugin configuration for an SSO ticket identifying step in the representation module.
 * It adds two advanced settings to the ticket settings kept by SsoTicketIdentifyingStepConfigBase.
 * Instances come either from the no-argument constructor, which leaves both added fields at Java
 * defaults, or from the Lombok builder. The builder's constructor forwards fifteen values to the
 * base and stores the other two here. Callers read the added settings only through the two getters
 * at the end.
 */
package com.taldezo.iam.authentication.application.configuration.sso;

import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketContextDataExtractorConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketRoleExtractorConfig;
import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Singular;

/**
 * Configuration of the SSO ticket identifying step used for representation. The ticket has to contain
 * at least the user ID of the representee and the ID of the representer.
 */
@Plugin(
        displayName = "Representation SSO Ticket Identifying Step",
        description = "SSO ticket step that expects an SSO ticket containing at least a user ID (the representee) and a representer ID."
)
@Groups(
        openGroups = {"Basic Settings"},
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"}
)
@PluginLicenseRestriction(moduleAffiliation = "Representation")
@NoArgsConstructor
public class RepresentationSsoTicketIdentifyingStepConfig extends SsoTicketIdentifyingStepConfigBase {

    // The annotation declares a default of false. The no-args constructor, or a builder that never
    // sets this flag, also leaves it at the Java default of false, so both paths agree and the
    // setting is off unless set explicitly.
    @BooleanProperty(
            optional = true,
            description = "<p>If enabled, locked users are allowed to be represented.</p>"
                    + " <p><b>Security note:</b> This disables the regular checks whether a user is locked."
                    + "</p>",
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean allowLockedUsers;

    // The declared default "SSO_REPRESENT_TICKET" exists only as annotation metadata. The builder
    // constructor copies the argument as given, so a builder call without authenticationMethodId
    // leaves this field null. Length is capped by
    // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, since the value is described
    // as the key for counting failed attempts.
    @StringProperty(
            optional = true,
            displayName = "Authentication Method ID",
            description = "The identifier of the authentication method for this step. Since the authentication method"
                    + " is also the identifier for failed login attempts for this step, distinct identifiers must be"
                    + " chosen if multiple instances of the same step type are used to check different credentials"
                    + " (e.g., two password step instances check two different passwords)."
                    + "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in"
                    + " flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and"
                    + " PASSWORD2.</p>If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force"
                    + " attacks on the password as follows. Assuming an attacker knows the user's password 1,"
                    + " they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly"
                    + " be reset to 0 by performing a successful login on flow A."
                    + "<p>To prevent such attacks, use two different counters by"
                    + " setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            defaultValue = "SSO_REPRESENT_TICKET",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Lombok generates the builder from this constructor. Each @Singular list gets an add-one
    // method (tagOnSuccess, ticketExtractor, ticketTagExtractor, ticketRoleExtractor,
    // ticketContextDataExtractor) plus a bulk method, and the built list is empty rather than null
    // when nothing was added. @NonNull makes a null acceptedSsoTicketRepository throw
    // NullPointerException, while stepId may be null.
    @lombok.Builder
    public RepresentationSsoTicketIdentifyingStepConfig(
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            @Singular("tagOnSuccess") final List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            @Singular final List<SsoTicketExtractorConfig> ticketExtractors,
            TicketDecoder ticketDecoder,
            @NonNull AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository,
            String usernameTicketKey,
            @Singular final List<SsoTicketTagExtractorConfig> ticketTagExtractors,
            @Singular final List<SsoTicketRoleExtractorConfig> ticketRoleExtractors,
            @Singular final List<SsoTicketContextDataExtractorConfig> ticketContextDataExtractors,
            String authenticationMethodId,
            boolean allowLockedUsers) {

        // Arguments go in the base constructor's positional order. Several share a type (two
        // FlowConditionConfig, two ValueMapProviderConfig lists), so swapping them would still
        // compile but would mix up the skip and pre conditions or the success and failure response
        // attributes.
        super(skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes,
                ticketExtractors,
                ticketDecoder,
                acceptedSsoTicketRepository,
                usernameTicketKey,
                ticketTagExtractors,
                ticketRoleExtractors,
                ticketContextDataExtractors);

        // Only these two values are kept by this class; every other argument is held by the base.
        this.authenticationMethodId = authenticationMethodId;
        this.allowLockedUsers = allowLockedUsers;
    }

    /**
     * @see #allowLockedUsers
     */
    public boolean isAllowLockedUsers() {
        // Returns the stored flag unchanged, so it is false when the builder never set it.
        return allowLockedUsers;
    }

    /**
     * @see #authenticationMethodId
     */
    public String getAuthenticationMethodId() {
        // Returns null when the builder was used without setting an ID, since no fallback to the
        // declared default happens here.
        return authenticationMethodId;
    }
}
