/*
 * Adds certificate editing to the certificate client type and MutableTechnicalClient; the
 * certificate service's adapter applies interceptor changes through these three methods.
 */
package com.taldezo.iam.techclient.auth.domain.model.certificate;

import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.techclient.api.domain.model.MutableTechnicalClient;

/**
 * Mutable technical client that uses client certificate authentication.
 */
public interface MutableClientCertificateTechClient extends ClientCertificateTechClient, MutableTechnicalClient {

	void addCertificate(ClientCertificate certificate);

	void removeCertificate(ClientCertificate certificate);

	void removeAllCertificates();
}
