/*
 * Adds add, remove and clear to the certificate set of ClientCertificates; reading still goes
 * through getClientCertificates.
 */
package com.taldezo.iam.techclient.api.domain.model.certificate;

import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;

/**
 * Client certificates whose changes are written through to their technical client.
 */
public interface MutableClientCertificates extends ClientCertificates {

    void add(ClientCertificate clientCertificate);

    void remove(ClientCertificate clientCertificate);

    void clear();
}
