/*
 * Holds the settings for a non-interactive flow step that reads an SSO ticket from the request,
 * identifies the user from it and awards tags. The class annotations supply the display name,
 * description, license module and grouping of settings. The inherited base class carries the
 * settings for ticket extraction, decoding and the accepted-ticket store. Instances come either
 * from the no-argument constructor or from the Lombok builder on the protected constructor. That
 * constructor hands fifteen values to the base constructor and keeps the last two, the
 * authentication method ID and the ignore flag, in this class.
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

@Plugin(
        displayName = SsoTicketIdentifyingStepConfig.SSO_TICKET_AUTHENTICATION_STEP_DISPLAY_NAME,
        typeShortName = "SsoTicketAuthenticationStep",
        description = "Non-interactive SSO ticket flow step. "
                + "This step extracts an SSO ticket from the request to identify the user and award tags to this user. "
                + "Up to 100000 tickets are kept in memory (until expiration) to prevent re-use of the same ticket.")
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings"
        }
)
@NoArgsConstructor
public class SsoTicketIdentifyingStepConfig extends SsoTicketIdentifyingStepConfigBase {

    // Public static final with a literal initializer, so the @Plugin annotation and other code can
    // share this one string as a constant.
    public static final String SSO_TICKET_AUTHENTICATION_STEP_DISPLAY_NAME = "SSO Ticket Authentication Step";

    // The maximum length shares the constant declared on TooManyAuthenticationAttemptsLockReason,
    // so the two limits cannot drift apart. The SSO_TICKET default is annotation metadata only:
    // the builder and the no-argument constructor leave the field null when no value is given.
    @StringProperty(
            displayName = "Authentication Method ID",
            description = "The identifier of the authentication method for this step. "
                    + "Since the authentication method is also the identifier for failed login attempts for this step, "
                    + "distinct identifiers must be chosen if multiple instances of the same step type are used to check "
                    + "different credentials (e.g., two password step instances check two different passwords)."
                    + "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
                    + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>"
                    + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. "
                    + "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, "
                    + "as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A."
                    + "<p>To prevent such attacks, use two different counters by setting the authentication methods, "
                    + "for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            optional = true,
            defaultValue = "SSO_TICKET",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    /**
     * Ignores ticket data of tickets for the already authenticated user in the session. The step will be successful
     * in such cases. Tickets will in any case still be validated and the step will fail for invalid tickets or tickets
     * identifying a different user than the already authenticated user.
     * <p>
     * This configuration might be useful in combination with other features (e.g. OpenId Connect SSO Login Hint),
     * so that the ticket is ignored in case of an existing user session with the same user as in the ticket.
     */
    @BooleanProperty(
            description = "<p>Ignores ticket data of tickets for the already authenticated user in the session. "
                    + "The step will be successful in such cases. "
                    + "Tickets will in any case still be validated and the step will fail for invalid tickets "
                    + "or tickets identifying a different user than the already authenticated user.</p>"
                    + "<p>This configuration might be useful in combination with other features "
                    + "(e.g. OpenId Connect SSO Login Hint), "
                    + "so that the ticket is ignored in case of an existing user session with the same user as in the ticket.</p>",
            defaultValue = "false",
            optional = true,
            displayName = "Ignore Ticket Data Of Tickets For Authenticated User"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean ignoreTicketDataOfTicketsForAuthenticatedUser;

    // Lombok generates a static builder() from this constructor. @Singular adds a
    // tagOnSuccess(TagConfig) method that appends one tag at a time, and the built tag list is
    // empty rather than null when no tag is added. Every other builder value left unset arrives as
    // null or false. The @NonNull repository parameter gets a Lombok null check, so build() throws
    // NullPointerException when no repository was set.
    @lombok.Builder
    protected SsoTicketIdentifyingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
                                             boolean requiresActivation,
                                             @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
                                             @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos,
                                             List<ValueMapProviderConfig> customResponseAttributes,
                                             List<ValueMapProviderConfig> customFailureResponseAttributes,
                                             List<SsoTicketExtractorConfig> ticketExtractors, TicketDecoder ticketDecoder,
                                             @NonNull AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository,
                                             String usernameTicketKey,
                                             List<SsoTicketTagExtractorConfig> ticketTagExtractors,
                                             List<SsoTicketRoleExtractorConfig> ticketRoleExtractors,
                                             List<SsoTicketContextDataExtractorConfig> ticketContextDataExtractors,
                                             String authenticationMethodId,
                                             boolean ignoreTicketDataOfTicketsForAuthenticatedUser) {
        // Arguments must follow the base constructor's parameter order exactly. Several neighbours
        // share a type, such as the two FlowConditionConfig values and the two
        // ValueMapProviderConfig lists, so a swap would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes, ticketExtractors, ticketDecoder,
                acceptedSsoTicketRepository, usernameTicketKey, ticketTagExtractors, ticketRoleExtractors,
                ticketContextDataExtractors);
        // Stored as given, with no fallback to SSO_TICKET:
        // builder().acceptedSsoTicketRepository(repo).build() yields a config whose
        // getAuthenticationMethodId() returns null.
        this.authenticationMethodId = authenticationMethodId;
        // A primitive, so an unset builder value or the no-argument constructor yields false,
        // matching the property's declared default.
        this.ignoreTicketDataOfTicketsForAuthenticatedUser = ignoreTicketDataOfTicketsForAuthenticatedUser;
    }

    // Returns the raw field, which may be null; no default is substituted here.
    public String getAuthenticationMethodId() {
        return authenticationMethodId;
    }

    public boolean isIgnoreTicketDataOfTicketsForAuthenticatedUser() {
        return ignoreTicketDataOfTicketsForAuthenticatedUser;
    }
}
