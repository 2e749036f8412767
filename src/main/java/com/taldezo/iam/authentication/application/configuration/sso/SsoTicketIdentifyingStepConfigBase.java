/*
 * Carries the ticket settings for SSO ticket identifying steps. They say where to look for the
 * ticket and how to decode it, and where accepted tickets are recorded so they can be rejected
 * when presented again. They also name the ticket key that identifies the user and list the
 * extractors that turn ticket content into tags, roles and context data. The class extends the
 * generic flow step config and implements the authentication-flow and non-interactive step
 * interfaces. Its protected constructor passes eight generic flow arguments up and stores seven
 * ticket arguments, and the getters hand back the stored references unchanged.
 */
package com.taldezo.iam.authentication.application.configuration.sso;

import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketContextDataExtractorConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketRoleExtractorConfig;
import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * The no-argument constructor leaves every ticket field null, and nothing in this class fills them
 * afterwards.
 */
@NoArgsConstructor
public class SsoTicketIdentifyingStepConfigBase extends AbstractFlowStepConfig
        implements StepConfigForAuthenticationFlows, NonInteractiveStepConfig {

    /**
     * Order is significant: the ticket from the first successful extractor is used, so earlier
     * entries take precedence over later ones.
     */
    @PluginListProperty(
            description = "List of ticket extractors that can extract an SSO ticket from the request. "
                    + "The ticket of the first successful extractor is used.",
            optional = false,
            minElements = 1
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<SsoTicketExtractorConfig> ticketExtractors;

    /**
     * Required by its annotation, yet the constructor accepts null here. Only the repository
     * parameter carries a null check.
     */
    @PluginProperty(
            description = "Decodes the SSO ticket.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TicketDecoder ticketDecoder;

    @PluginProperty(
            displayName = "Accepted SSO Tickets Repository",
            description = "<p>Configures the repository used to store accepted SSO tickets and reject previously accepted ones.</p>\n"
                    + "<p>The in-memory repository cannot be used if multiple instances of IAM are deployed in parallel "
                    + "(failover, horizontal scaling).\n"
                    + "Furthermore, the in-memory repository does not preserve previously accepted SSO tickets across IAM restarts.</p>",
            optional = false,
            globalPluginReference = "globalAcceptedSsoTicketSettings"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository;

    /**
     * The username default exists only in annotation metadata. A builder-made or no-argument
     * instance holds null here unless a key is supplied.
     */
    @StringProperty(
            description = "The ticket key where the username is stored. "
                    + "The value stored under this key is used to identify the user.",
            defaultValue = "username",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String usernameTicketKey;

    /**
     * Elements use the empty SsoTicketTagExtractorConfig type from this package. Declared
     * optional, so the list may be absent and then stays null, with minElements = 1 set for a list
     * that is given.
     */
    @PluginListProperty(
            description = "List of ticket tag extractors that extract flow tags from the ticket that the user receives, "
                    + "when they complete this step successfully. "
                    + "The tags of all configured extractors are granted <em>in addition</em> to the tags configured under 'Tags On Success'.",
            optional = true,
            minElements = 1
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<SsoTicketTagExtractorConfig> ticketTagExtractors;

    /**
     * Optional in the same way as the tag list. Extracted roles go to the user session rather than
     * to flow tags.
     */
    @PluginListProperty(
            description = "List of ticket role extractors that extract roles from the ticket, "
                    + "if this step is completed successfully. "
                    + "These roles are stored in the user session and can be accessed with the SSO Ticket Roles Provider.",
            optional = true,
            minElements = 1
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<SsoTicketRoleExtractorConfig> ticketRoleExtractors;

    /**
     * Optional in the same way as the tag list. Extracted context data goes to the user session.
     */
    @PluginListProperty(
            description = "List of ticket context data extractors that extract context data from the ticket, "
                    + "if this step is completed successfully. "
                    + "These data are stored in the user session and can be accessed with the SSO Ticket Context Data Provider.",
            optional = true,
            minElements = 1
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<SsoTicketContextDataExtractorConfig> ticketContextDataExtractors;

    /**
     * Takes eight generic flow settings followed by the seven ticket settings in field order.
     * Subclasses must keep this order, since the compiler would not catch a swap between
     * same-typed neighbours such as the two FlowConditionConfig values.
     */
    protected SsoTicketIdentifyingStepConfigBase(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
                                                 boolean requiresActivation, List<TagConfig> tagsOnSuccess,
                                                 @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos,
                                                 List<ValueMapProviderConfig> customResponseAttributes,
                                                 List<ValueMapProviderConfig> customFailureResponseAttributes,
                                                 List<SsoTicketExtractorConfig> ticketExtractors, TicketDecoder ticketDecoder,
                                                 @NonNull AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository,
                                                 String usernameTicketKey,
                                                 List<SsoTicketTagExtractorConfig> ticketTagExtractors,
                                                 List<SsoTicketRoleExtractorConfig> ticketRoleExtractors,
                                                 List<SsoTicketContextDataExtractorConfig> ticketContextDataExtractors) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        // Lists are kept by reference, not copied. Later changes the caller makes to a passed list
        // show through the getters, and a null list stays null.
        this.ticketExtractors = ticketExtractors;
        this.ticketDecoder = ticketDecoder;
        this.acceptedSsoTicketRepository = acceptedSsoTicketRepository;
        this.usernameTicketKey = usernameTicketKey;
        this.ticketTagExtractors = ticketTagExtractors;
        this.ticketRoleExtractors = ticketRoleExtractors;
        this.ticketContextDataExtractors = ticketContextDataExtractors;
    }

    /**
     * Each getter returns the stored reference directly, so a returned list is the same object
     * passed at construction and may be null.
     */
    public List<SsoTicketExtractorConfig> getTicketExtractors() {
        return ticketExtractors;
    }

    public TicketDecoder getTicketDecoder() {
        return ticketDecoder;
    }

    public AcceptedSsoTicketRepositoryConfig getAcceptedSsoTicketRepository() {
        return acceptedSsoTicketRepository;
    }

    public String getUsernameTicketKey() {
        return usernameTicketKey;
    }

    public List<SsoTicketTagExtractorConfig> getTicketTagExtractors() {
        return ticketTagExtractors;
    }

    public List<SsoTicketRoleExtractorConfig> getTicketRoleExtractors() {
        return ticketRoleExtractors;
    }

    public List<SsoTicketContextDataExtractorConfig> getTicketContextDataExtractors() {
        return ticketContextDataExtractors;
    }
}
