/*
 * Configures SSO ticket authentication of single requests as a plugin, adding an accepted-ticket
 * repository field to the base SSO ticket request authentication configuration. The
 * builder-annotated constructor passes all its settings straight to the base constructor. It fills
 * the base constructor's seventh argument with null.
 */
package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.common.api.application.configuration.credential.GenericRequestAuthenticationConfig;
import com.taldezo.iam.common.application.configuration.sso.PersistentAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketContextDataExtractorConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Entry point to SSO ticket (single) requests authentication.
 */
@Plugin(displayName = "SSO Ticket Request Authentication",
        description = "Extracts an SSO ticket from a request to authenticate single requests." +
                "<p>SSO tickets are not remembered and can be used for multiple requests.</p>")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings")
@NoArgsConstructor
public final class SsoTicketRequestAuthenticationConfig extends BaseSsoTicketRequestAuthenticationConfig
        implements GenericRequestAuthenticationConfig {

    // This field is not a constructor parameter, so both the builder and the no-argument
    // constructor leave it null. It has no getter or property annotation in this class.
    private PersistentAcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository;

    // The generated builder mirrors these parameters. The @Singular lists also get per-element
    // adders such as usernameTransformer, staticRole and contextDataExtractor, while
    // rolesBlocklist can only be set as a whole list.
    @Builder
    public SsoTicketRequestAuthenticationConfig(UserStoreProvider userStore,
                                                @Singular List<UsernameTransformer> usernameTransformers,
                                                @Singular List<String> staticRoles,
                                                List<String> rolesBlocklist,
                                                SsoTicketExtractorConfig ssoTicketExtractor,
                                                TicketDecoder ticketDecoder,
                                                @Singular List<SsoTicketContextDataExtractorConfig> contextDataExtractors,
                                                String usernameKey,
                                                String providedUsernameKey,
                                                String rolesKey) {
        // Arguments follow the base constructor's order, with null placed between ticketDecoder
        // and contextDataExtractors because this constructor takes no value for that slot.
        super(userStore, usernameTransformers, staticRoles, rolesBlocklist, ssoTicketExtractor, ticketDecoder, null,
                contextDataExtractors, usernameKey, providedUsernameKey, rolesKey);
    }

}
