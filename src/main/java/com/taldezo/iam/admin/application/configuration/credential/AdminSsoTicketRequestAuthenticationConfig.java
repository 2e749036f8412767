/*
 * Configures authentication of an admin session from an SSO ticket read out of a named request
 * query parameter. The builder-annotated constructor passes every shared setting to the base SSO
 * ticket configuration and keeps only the query parameter name here. The settings are grouped,
 * with Basic Settings opened and ordered before Advanced Settings.
 */
package com.taldezo.iam.admin.application.configuration.credential;

import com.taldezo.iam.common.application.configuration.credential.BaseSsoTicketRequestAuthenticationConfig;
import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketContextDataExtractorConfig;
import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Singular;

/**
 * Will extract an SSO ticket from the request for authenticating the current session.
 *
 */
@Plugin(displayName = AdminSsoTicketRequestAuthenticationConfig.DISPLAY_NAME,
        description = "Extracts an SSO ticket from a request to authenticate the current session.")
@Groups(openGroups = {"Basic Settings"}, groupSequence = {"Basic Settings", "Advanced Settings"})
@NoArgsConstructor
public final class AdminSsoTicketRequestAuthenticationConfig extends BaseSsoTicketRequestAuthenticationConfig {

    // Referenced by the @Plugin displayName, so the annotation and code share one string.
    public static final String DISPLAY_NAME = "Admin SSO Ticket Request Authentication";

    private SsoTicketExtractorConfig ssoTicketExtractor;

    // Required and placed in Basic Settings, the group opened by default. It has no setter, so the
    // constructor is the only place it is assigned.
    @StringProperty(description = "The name of the query parameter bearing the SSO ticket to be extracted.",
            optional = false, exampleValues = {"sso"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private String queryParameterName;

    // Lombok's @Singular gives the builder one-element adders for the lists, such as staticRole
    // for staticRoles and rolesBlockListEntry for rolesBlocklist. Lombok's @NonNull makes
    // construction throw NullPointerException when acceptedSsoTicketRepository is null.
    @Builder
    public AdminSsoTicketRequestAuthenticationConfig(UserStoreProvider userStore,
                                                     @Singular List<UsernameTransformer> usernameTransformers,
                                                     @Singular List<String> staticRoles,
                                                     @Singular("rolesBlockListEntry") List<String> rolesBlocklist,
                                                     SsoTicketExtractorConfig contextDataExtractorConfig,
                                                     TicketDecoder ticketDecoder,
                                                     @NonNull AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository,
                                                     @Singular List<SsoTicketContextDataExtractorConfig> contextDataExtractors,
                                                     String usernameKey,
                                                     String providedUsernameKey,
                                                     String rolesKey,
                                                     String queryParameterName) {
        // Arguments go in the base constructor's positional order. usernameKey,
        // providedUsernameKey and rolesKey are all Strings, so swapping them would still compile
        // and would silently mix up the keys.
        super(userStore, usernameTransformers, staticRoles, rolesBlocklist, contextDataExtractorConfig,
                ticketDecoder, acceptedSsoTicketRepository, contextDataExtractors, usernameKey, providedUsernameKey,
                rolesKey);
        // Assigned after the base setup with no null check, so a missing name is not caught here
        // even though the property is marked non-optional.
        this.queryParameterName = queryParameterName;
    }
}
