/*
 * Builds a Ticket from a user and an access token, taking the expiry from the token, the username
 * from the user and the unique id from the hashed token secret, plus a roles list filled with
 * scope names only on request. The class only offers a static method and cannot be instantiated.
 */
package com.taldezo.iam.oauth2.application.service.token;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;

public final class OAuth2TicketBuilderFactory {

	public static Ticket buildTicket(final PersistentUser aUser, OAuth2AccessToken aToken, final boolean aAddScopesAsRoles) {
		
		Optional<Instant> validity = aToken.getExpiry();

		// a token without expiry yields a ticket valid for one year
		final Ticket ticket = new Ticket(validity.orElse(Instant.now().plus(Duration.ofDays(365))));
		
		ticket.addKeyMultiValue(new KeyMultiValue("username", aUser.getName()));
		
		ticket.setUniqueId(aToken.getHashedTokenSecret());

		// the multivalued key 'roles' is always added; it holds the scopes only if requested
		final Set<String> roles = Sets.newHashSet();
		if (aAddScopesAsRoles) {
			roles.addAll(OAuth2Scope.convertToScopeNames(aToken.getScopes().scopesAsSet()));
		}
		// The set drops duplicate scope names before they are copied to a list; the list follows
		// hash set order, so role order is not stable between runs.
		ticket.addKeyMultiValue(new KeyMultiValue("roles", new ArrayList<>(roles)));
		
		return ticket;
	}

	/**
	 * Throwing here stops even reflective instantiation of this static-only class.
	 */
	private OAuth2TicketBuilderFactory() { throw new AssertionError(); }
}
