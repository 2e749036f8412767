/*
 * Read-side type for a technical client that authenticates with client certificates; it adds only
 * the set of its certificates to TechnicalClient.
 */
package com.taldezo.iam.techclient.auth.domain.model.certificate;

import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import java.util.Set;

/**
 * Technical client that uses client certificate authentication.
 */
public interface ClientCertificateTechClient extends TechnicalClient {

	Set<ClientCertificate> getClientCertificates();
}
