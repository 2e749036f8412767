/*
 * Read-only view of a technical client's certificates, held as a Set so equal certificates appear
 * only once.
 */
package com.taldezo.iam.techclient.api.domain.model.certificate;

import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;

import java.util.Set;

/**
 * The client certificates with which a technical client authenticates.
 */
public interface ClientCertificates {

    Set<ClientCertificate> getClientCertificates();
}
