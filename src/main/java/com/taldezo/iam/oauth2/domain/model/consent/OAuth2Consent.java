/*
 * Records one user's consent decision for one scope of a client on an authorization server.
 * Identity, client, server, user and scope are fixed at construction, while status and updatedAt
 * can change through setters; equality and hash code cover all fields, the changeable ones
 * included.
 */
package com.taldezo.iam.oauth2.domain.model.consent;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Builder
@AllArgsConstructor
@EqualsAndHashCode
@Getter
public class OAuth2Consent implements Entity<OAuth2Consent> {

	@NonNull
	private final OAuth2ConsentId id;

	@NonNull
	private final OAuth2ClientId clientId;

	@NonNull
	private final AuthorizationServerId authorizationServerId;

	@NonNull
	private final UserId userId;

	@NonNull
	private final OAuth2Scope scope;

	/**
	 * Lombok's NonNull also guards the generated setter, so setting a null status or timestamp
	 * throws NullPointerException.
	 */
	@NonNull
	@Setter
	private OAuth2ConsentStatus status;

	@NonNull
	@Setter
	private Instant updatedAt;

}
