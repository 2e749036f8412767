/*
 * Inserts OAuth2-authenticated technical clients and looks them up by authorization server and
 * client id, or all at once. Insertion first runs technical-client before-interceptors on a
 * mutable form of the client. It then runs OAuth2 metadata before-interceptors on a mutable form
 * of its metadata and stores the client through the repository. Finally it runs metadata and then
 * technical-client after-interceptors on the stored result, in reverse order.
 */
package com.taldezo.iam.techclient.auth.application.service.oauth2;

import com.taldezo.iam.common.infrastructure.interceptor.InterceptorManager;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.techclient.api.domain.model.MutableTechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MutableOAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclient.api.domain.service.client.TechnicalClientChangeInterceptor;
import com.taldezo.iam.techclient.api.domain.service.client.oauth2.OAuth2MetadataChangeInterceptor;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.LoginOAuth2TechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.MutableOAuth2TechClient;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClientMetadataImpl;
import com.taldezo.iam.techclient.auth.domain.service.repository.oauth2.OAuth2TechClientRepository;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiConsumer;

public final class OAuth2TechClientService {

	private final OAuth2TechClientRepository repository;
	private final InterceptorManager interceptorManager;

	@Inject
	public OAuth2TechClientService(OAuth2TechClientRepository repository, InterceptorManager interceptorManager) {
		this.repository = repository;
		this.interceptorManager = interceptorManager;
	}

	/**
	 * Runs both technical client change and OAuth2 metadata change interceptors.
	 */
	public OAuth2TechClient insert(OAuth2TechClient client) {
		// Both consumers are called only by runChangeInterceptors, which fixes their order:
		// technical client first, metadata second.
		OAuth2TechClient interceptedClient = runChangeInterceptors(
				client,
				(tc, changeInterceptor) -> changeInterceptor.beforeTechnicalClientInsert(tc),
				(metadata, changeInterceptor) -> changeInterceptor.beforeOAuth2MetadataInsert(client.getId(), metadata));

		// The after-interceptors below act on what the repository returns, so they see its stored
		// state rather than the argument.
		OAuth2TechClient returnedClient = repository.insert(interceptedClient);

		interceptorManager.runOperation(
				OAuth2MetadataChangeInterceptor.class,
				returnedClient.getMetadata(),
				(metadata, changeInterceptor) -> changeInterceptor.afterOAuth2MetadataInsert(returnedClient.getId(), metadata));

		interceptorManager.runOperation(
				TechnicalClientChangeInterceptor.class,
				returnedClient,
				(tc, changeInterceptor) -> changeInterceptor.afterTechnicalClientInsert(tc));
		return returnedClient;
	}

	public Optional<OAuth2TechClient> findClient(AuthorizationServerId authorizationServerId, OAuth2ClientId clientId) {
		return repository.findBy(authorizationServerId, clientId);
	}

	public Collection<OAuth2TechClient> findAllClients() {
		return repository.findAll();
	}

	/**
	 * Takes the hook for each interceptor type as a BiConsumer, so the sequence does not depend on
	 * which before-hook is called. It hands back the client it was passed.
	 */
	private OAuth2TechClient runChangeInterceptors(OAuth2TechClient client,
			BiConsumer<MutableTechnicalClient, TechnicalClientChangeInterceptor> techClientConsumer,
			BiConsumer<MutableOAuth2TechnicalClientMetadata, OAuth2MetadataChangeInterceptor> oauth2MetadataConsumer) {
		MutableOAuth2TechClient mutableClient = LoginOAuth2TechClientImpl.asMutable(client);
		interceptorManager.runOperation(TechnicalClientChangeInterceptor.class, mutableClient, techClientConsumer);
		runOAuth2MetadataChangeInterceptor(mutableClient, oauth2MetadataConsumer);
		return client;
	}

	/**
	 * Metadata interceptors edit the form returned by OAuth2TechClientMetadataImpl.asMutable, and
	 * setMetadata then stores that form on the client, so their edits are attached to it whether
	 * or not asMutable copied the metadata.
	 */
	private void runOAuth2MetadataChangeInterceptor(MutableOAuth2TechClient client,
			BiConsumer<MutableOAuth2TechnicalClientMetadata, OAuth2MetadataChangeInterceptor> consumer) {
		MutableOAuth2TechnicalClientMetadata metadata = OAuth2TechClientMetadataImpl.asMutable(client.getMetadata());
		interceptorManager.runOperation(OAuth2MetadataChangeInterceptor.class, metadata, consumer);
		client.setMetadata(metadata);
	}

}
