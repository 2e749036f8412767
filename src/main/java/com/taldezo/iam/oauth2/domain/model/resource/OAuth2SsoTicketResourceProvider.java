/*
 * Builds an encoded SSO ticket for the user and returns it as the only entry of a resource result,
 * keyed by the configured identifier's id. When a claim condition is configured and the given
 * scopes do not satisfy it, no ticket is built and the result is empty. The ticket expires one
 * configured lifetime after the call, gets a fresh unique id, and carries the user name and the
 * static role list. Encoding failures reach the caller as a FailureException.
 */
package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.SecureTicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2SsoTicketResourceProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Adds a new encoded SSO ticket to the result.
 */
@LogicForConfig(OAuth2SsoTicketResourceProviderConfig.class)
public final class OAuth2SsoTicketResourceProvider implements OAuth2ResourceProvider {

    /** The resource identifier. */
    private final Provider<OAuth2ResourceIdentifier> identifier;

    /** The lifetime of the ticket. */
    private final Provider<Duration> ticketLifetime;

    /** The ticket encoder. */
    private final Provider<SecureTicketEncoder> encoder;

    /** Static roles. */
    private final Provider<List<String>> staticRoles;

    /** Condition. */
    private final Provider<Optional<ClaimCondition>> condition;

    /**
     * DI Constructor.
     *
     * @param identifier The resource identifier
     * @param ticketLifetime The lifetime of the ticket
     * @param encoder The ticket encoder
     * @param staticRoles Static roles
     * @param condition The claim condition
     */
    @Inject
    public OAuth2SsoTicketResourceProvider(
        Provider<OAuth2ResourceIdentifier> identifier,
        Provider<Duration> ticketLifetime,
        Provider<SecureTicketEncoder> encoder,
        Provider<List<String>> staticRoles,
        Provider<Optional<ClaimCondition>> condition
    ) {
        // Only the Providers are stored, so every call to getResourceResult reads the current
        // lifetime, encoder, roles and condition through get().
        this.identifier = identifier;
        this.ticketLifetime = ticketLifetime;
        this.encoder = encoder;
        this.staticRoles = staticRoles;
        this.condition = condition;
    }

    @Override
    public Optional<OAuth2ResourceResult> getResourceResult(
        PersistentUser user,
        Set<OAuth2Scope> givenScopes,
        OAuth2ClientId clientId
    ) {
        // An absent condition means a ticket is always produced; a present one is tested only
        // against the given scopes.
        if (condition.get().isPresent() && !condition.get().orElseThrow().isSatisfied(givenScopes)) {
            return Optional.empty();
        }
        // Expiry counts from the current instant, so a 30-minute lifetime gives an expiry 30
        // minutes after this call.
        Ticket ssoTicket = new Ticket(Instant.now().plus(ticketLifetime.get()));
        ssoTicket.generateUniqueId();
        ssoTicket.addKeyMultiValue(new KeyMultiValue("username", user.getName()));
        ssoTicket.addKeyMultiValue(new KeyMultiValue("roles", staticRoles.get()));
        try {
            // The ticket is encoded as UTF-8, and a TicketEncodingException is wrapped with both
            // its message and its cause kept.
            String encoded = encoder.get().encode(ssoTicket, StandardCharsets.UTF_8.name());
            // The result holds exactly one entry, whose key is the id of the resource identifier
            // and whose value is the encoded ticket string.
            return Optional.of(
                OAuth2ResourceResult
                    .resourceResult()
                    .add(identifier.get(), encoded)
            );
        } catch (TicketEncodingException e) {
            throw new FailureException("Error encoding ticket: " + e.getMessage(), e);
        }
    }
}
