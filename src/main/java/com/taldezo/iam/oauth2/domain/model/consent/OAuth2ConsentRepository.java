/*
 * Storage contract for consent records, with lookups and deletes keyed by a narrowing chain: user,
 * then authorization server, then client, then scope.
 */
package com.taldezo.iam.oauth2.domain.model.consent;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public interface OAuth2ConsentRepository {

	Optional<OAuth2Consent> get(OAuth2ConsentId id);

	Collection<OAuth2Consent> findByUser(UserId userId);

	Collection<OAuth2Consent> findByUserAndAuthorizationServer(UserId userId,
			AuthorizationServerId authorizationServerId);

	Collection<OAuth2Consent> findByUserAndAuthorizationServerAndClient(
			UserId userId,
			AuthorizationServerId authorizationServerId,
			OAuth2ClientId clientId
	);

	void insert(OAuth2Consent consent);

	/**
	 * Moves every consent held under one user id to another and returns an int.
	 */
	int updateUserId(UserId oldUserId, UserId newUserId);

	void delete(OAuth2ConsentId id);

	void insertOrUpdateConsents(List<OAuth2Consent> consents);

	/**
	 * @return number of deleted entries
	 */
	int deleteByUser(UserId id);

	/**
	 * @return number of deleted entries
	 */
	int deleteByUserAndAuthorizationServer(UserId id, AuthorizationServerId authorizationServerId);

	/**
	 * @return number of deleted entries
	 */
	int deleteByUserAndAuthorizationServerAndClient(UserId id, AuthorizationServerId authorizationServerId,
													OAuth2ClientId clientId);

	/**
	 * @return number of deleted entries
	 */
	int deleteByUserAndAuthorizationServerAndClientAndScope(UserId id, AuthorizationServerId authorizationServerId,
															OAuth2ClientId clientId, OAuth2Scope scope);

	/**
	 * Yields server and client pairs for a user, which fit the keys of
	 * findByUserAndAuthorizationServerAndClient and deleteByUserAndAuthorizationServerAndClient.
	 */
	List<AuthorizationServerAndClient> findAuthorizationServersAndClientsForUser(UserId userId);

	/**
	 * Takes the user id besides the consent id, so an implementation can confine the change to a
	 * consent owned by that user.
	 */
	void updateStatus(OAuth2ConsentId id, UserId userId, OAuth2ConsentStatus status);

	/**
	 * Mutable pair with field-based equality and hash code, so results can be compared or kept in
	 * sets.
	 */
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	@AllArgsConstructor
	final class AuthorizationServerAndClient {
		private AuthorizationServerId authorizationServerId;
		private OAuth2ClientId clientId;
	}

}
