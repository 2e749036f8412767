/*
 * Declares storage operations for OAuth2 technical clients. It can insert a client, list all
 * clients, or look one up by authorization server and OAuth2 client id together.
 */
package com.taldezo.iam.techclient.auth.domain.service.repository.oauth2;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;

import java.util.Collection;
import java.util.Optional;

public interface OAuth2TechClientRepository {

	OAuth2TechClient insert(OAuth2TechClient techClient);

	Optional<OAuth2TechClient> findBy(AuthorizationServerId authorizationServerId, OAuth2ClientId clientId);

	Collection<OAuth2TechClient> findAll();
}
