/*
 * Declares storage operations for technical clients that authenticate by client certificate. The
 * interface covers insert, update, listing all clients, and lookups by identity, by a whole
 * certificate or by distinguished names.
 */
package com.taldezo.iam.techclient.auth.domain.service.repository.cert;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;
import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.auth.domain.model.certificate.ClientCertificateTechClient;

import java.util.Collection;
import java.util.Optional;

/**
 *
 * Technical client repository abstraction supporting client certificate data.
 *
 */
public interface ClientCertificateTechClientRepository {

	ClientCertificateTechClient insert(ClientCertificateTechClient techClient);

	Optional<ClientCertificateTechClient> findBy(Identity<TechnicalClient> techClientId);

	/**
	 * Returns at most one client for a given certificate, while the name-based lookups below
	 * return collections.
	 */
	Optional<ClientCertificateTechClient> findBy(ClientCertificate clientCertificate);

	/**
	 * Matches on both issuer and subject, while the overload below matches on subject alone.
	 */
	Collection<ClientCertificateTechClient> findBy(CertificateX500Name issuerDN, CertificateX500Name subjectDN);

	Collection<ClientCertificateTechClient> findBy(CertificateX500Name subjectDN);

	Collection<ClientCertificateTechClient> findAll();

	ClientCertificateTechClient update(ClientCertificateTechClient techClient);

}
