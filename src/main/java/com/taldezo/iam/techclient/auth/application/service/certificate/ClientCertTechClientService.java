/*
 * Applies inserts and updates of certificate-authenticated technical clients to the repository,
 * wrapping each write in two kinds of change interceptors run through the InterceptorManager. The
 * order is fixed: technical-client before-interceptors, certificate before-interceptors, the
 * repository write, certificate after-interceptors, then technical-client after-interceptors, so
 * the after hooks unwind in reverse. Before-interceptors get mutable forms whose edits land in the
 * object that is then stored. Certificate after-interceptors get a read-only view of the stored
 * result. Lookups pass straight to the repository.
 */
package com.taldezo.iam.techclient.auth.application.service.certificate;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;
import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.common.infrastructure.interceptor.InterceptorManager;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.certificate.ClientCertificates;
import com.taldezo.iam.techclient.api.domain.model.certificate.MutableClientCertificates;
import com.taldezo.iam.techclient.api.domain.service.client.TechnicalClientChangeInterceptor;
import com.taldezo.iam.techclient.api.domain.service.client.certificate.ClientCertificatesChangeInterceptor;
import com.taldezo.iam.techclient.auth.domain.model.certificate.ClientCertificateTechClient;
import com.taldezo.iam.techclient.auth.domain.model.certificate.LoginClientCertificateTechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.certificate.MutableClientCertificateTechClient;
import com.taldezo.iam.techclient.auth.domain.service.repository.cert.ClientCertificateTechClientRepository;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Service for technical clients that authenticate with client certificates.
 */
public final class ClientCertTechClientService {

	private final ClientCertificateTechClientRepository repository;
	private final InterceptorManager interceptorManager;

	@Inject
	public ClientCertTechClientService(ClientCertificateTechClientRepository repository,
			InterceptorManager interceptorManager) {
		this.repository = repository;
		this.interceptorManager = interceptorManager;
	}

	/**
	 * Runs technical client and client certificate change interceptors.
	 */
	public ClientCertificateTechClient insert(ClientCertificateTechClient client) {
		// asMutable returns the same instance typed as mutable and throws FailureException for any
		// other implementation, so interceptor changes here alter the caller's object.
		MutableClientCertificateTechClient mutableClient = LoginClientCertificateTechClientImpl.asMutable(client);
		interceptorManager.runOperation(
				TechnicalClientChangeInterceptor.class,
				mutableClient,
				(tc, changeInterceptor) -> changeInterceptor.beforeTechnicalClientInsert(tc));

		// The view writes through to mutableClient, so certificates that interceptors add, remove
		// or clear are part of what repository.insert stores.
		MutableClientCertificates mutableCertificates = mutableCertificates(mutableClient);
		interceptorManager.runOperation(
				ClientCertificatesChangeInterceptor.class,
				mutableCertificates,
				(certificates, interceptor) -> interceptor.beforeClientCertificatesInsert(mutableClient.getId(), certificates));

		// The after-interceptors use the returned client, not mutableClient, so they see whatever
		// the repository produced.
		ClientCertificateTechClient returnedClient = repository.insert(mutableClient);

		interceptorManager.runOperation(
				ClientCertificatesChangeInterceptor.class,
				LoginClientCertificateTechClientImpl.immutableCertificatesFor(returnedClient),
				(certificates, interceptor) -> interceptor.afterClientCertificatesInsert(returnedClient.getId(), certificates));

		interceptorManager.runOperation(
				TechnicalClientChangeInterceptor.class,
				returnedClient,
				(tc, changeInterceptor) -> changeInterceptor.afterTechnicalClientInsert(tc));
		return returnedClient;
	}

	/**
	 * Runs technical client and client certificate change interceptors.
	 */
	public ClientCertificateTechClient update(ClientCertificateTechClient client) {
		MutableClientCertificateTechClient mutableClient = LoginClientCertificateTechClientImpl.asMutable(client);
		// Reads the stored state first; an unknown id fails with FailureException before any
		// interceptor runs.
		ClientCertificateTechClient clientBeforeUpdate = repository.findBy(mutableClient.getId())
				.orElseThrow(() -> new FailureException("Cannot update non-existent technical client " + LogUtil.quote(mutableClient.getId().asString())));
		// A second lookup by the same id; its get() relies on the check above having found the
		// client.
		ClientCertificates certificatesBeforeUpdate = certificatesBeforeUpdate(mutableClient.getId());
		// Compares certificate sets, so order does not count; e.g. stored {A, B} against incoming
		// {B, A} gives false and skips both certificate interceptor calls. The flag is taken from
		// the incoming client before any interceptor runs.
		boolean certificatesChanged = !clientBeforeUpdate.getClientCertificates().equals(mutableClient.getClientCertificates());

		interceptorManager.runOperation(
				TechnicalClientChangeInterceptor.class,
				mutableClient,
				(tc, changeInterceptor) -> changeInterceptor.beforeTechnicalClientUpdate(clientBeforeUpdate, tc));

		// Certificate interceptors get both the stored and the incoming certificates only when
		// they differ, while technical-client interceptors run on every update.
		if (certificatesChanged) {
			MutableClientCertificates mutableCertificates = mutableCertificates(mutableClient);
			interceptorManager.runOperation(
					ClientCertificatesChangeInterceptor.class,
					mutableCertificates,
					(certificates, interceptor) -> interceptor.beforeClientCertificatesUpdate(mutableClient.getId(), certificatesBeforeUpdate, certificates));
		}

		ClientCertificateTechClient returnedClient = repository.update(mutableClient);

		if (certificatesChanged) {
			interceptorManager.runOperation(
					ClientCertificatesChangeInterceptor.class,
					LoginClientCertificateTechClientImpl.immutableCertificatesFor(returnedClient),
					(certificates, interceptor) -> interceptor.afterClientCertificatesUpdate(returnedClient.getId(), certificatesBeforeUpdate, certificates));
		}

		interceptorManager.runOperation(
				TechnicalClientChangeInterceptor.class,
				returnedClient,
				(tc, changeInterceptor) -> changeInterceptor.afterTechnicalClientUpdate(clientBeforeUpdate, tc));
		return returnedClient;
	}

	/**
	 * get() throws NoSuchElementException if the id is absent, so this is called only after update
	 * has confirmed that the client exists.
	 */
	private ClientCertificates certificatesBeforeUpdate(Identity<TechnicalClient> id) {
		return LoginClientCertificateTechClientImpl.immutableCertificatesFor(repository.findBy(id).get());
	}

	public Optional<ClientCertificateTechClient> findByCertificate(ClientCertificate certificate) {
		return repository.findBy(certificate);
	}

	public Collection<ClientCertificateTechClient> findBySubject(CertificateX500Name subject) {
		return repository.findBy(subject);
	}

	public Collection<ClientCertificateTechClient> findAllClients() {
		return repository.findAll();
	}

	/**
	 * Adapts the client to MutableClientCertificates by delegating each method to it; the adapter
	 * holds no state of its own.
	 */
	private MutableClientCertificates mutableCertificates(MutableClientCertificateTechClient client) {
		return new MutableClientCertificates() {
			public void clear() {
				client.removeAllCertificates();
			}

			public void remove(ClientCertificate clientCertificate) {
				client.removeCertificate(clientCertificate);
			}

			public void add(ClientCertificate clientCertificate) {
				client.addCertificate(clientCertificate);
			}

			public Set<ClientCertificate> getClientCertificates() {
				return client.getClientCertificates();
			}
		};
	}

}
