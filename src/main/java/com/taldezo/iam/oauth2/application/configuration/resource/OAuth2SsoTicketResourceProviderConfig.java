/*
 * Configures a resource provider that hands out an SSO ticket in exchange for an access token. It
 * holds the ticket lifetime, the encoder plugin that signs and encrypts the ticket, and optional
 * static roles. Identifier and condition are passed up to
 * AbstractOAuth2SingleResourceProviderConfig through the builder constructor, so the identifier
 * takes part in the uniqueness check in OAuth2ResourceConfig.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.core.misc.util.ticket.SecureTicketEncoder;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * A no-arguments constructor exists alongside the builder constructor; only getters are generated.
 */
@NoArgsConstructor
@Getter
@Plugin(
        description =
                "<p>OAuth 2.0 resource provider returning an SSO Ticket to be used for authentication.</p>"
                        + "<p><b>Security Warning:</b> This resource allows exchanging an Access Token for an SSO Ticket which may provide much more access than intended. "
                        + "This implies that <b>everyone</b> in possession of an access token can impersonate the user.</p>"
                        + "<p>The ticket only contains the username and the static roles.</p>"
                        + "<p>This plugin is intended to be used as <code>login_hint</code> parameter in OpenID Connect flows and "
                        + "requires a configured \"OpenID Connect SSO Ticket Login Hint\" on the authorization server.</p>",
        displayName = OAuth2SsoTicketResourceProviderConfig.OAUTH_2_0_SSO_TICKET_RESOURCE_DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2SsoTicketResourceProviderConfig extends AbstractOAuth2SingleResourceProviderConfig {

    public static final String OAUTH_2_0_SSO_TICKET_RESOURCE_DISPLAY_NAME = "OAuth 2.0 SSO Ticket Resource";

    /**
     * The default of 10 and the minimum of 1 are plugin metadata. The constructor stores whatever
     * int it is given, and a builder that never sets this value passes 0.
     */
    @IntegerProperty(
            description = "<p>The SSO ticket lifetime in seconds.</p>" +

                    "<p>This should be configured as short as possible.</p>",
            displayName = "Ticket Lifetime [s]",
            exampleValues = {5, 20},
            optional = true,
            defaultValue = 10,
            minValue = 1
    )
    private int ticketLifetimeInSeconds;

    /**
     * Required; there is no default encoder.
     */
    @PluginProperty(
            description = "The ticket encoder plugin used to sign and encrypt the SSO ticket.",
            optional = false)
    private SecureTicketEncoder encoder;

    /**
     * Optional roles that are written into the ticket as they are.
     */
    @StringListProperty(
            description = "Static list of roles granted to the user in the ticket. Can be used to assign special roles to the user, for example for Step-Up scenarios.",
            optional = true,
            exampleElements = {"sso", "oauth2"})
    private List<String> staticRoles;

    @Builder
    public OAuth2SsoTicketResourceProviderConfig(String identifier, int ticketLifetimeInSeconds,
            SecureTicketEncoder encoder, @Singular List<String> staticRoles, ClaimConditionConfig condition) {
        // Identifier and condition are stored by the base class, which the validator relies on to
        // find single-resource providers.
        super(identifier, condition);
        this.ticketLifetimeInSeconds = ticketLifetimeInSeconds;
        this.encoder = encoder;
        this.staticRoles = staticRoles;
    }
}
