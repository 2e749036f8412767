package com.taldezo.iam.techclient.api.domain.service.client.certificate;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.api.domain.service.Interceptor;
import com.taldezo.iam.common.api.domain.service.exception.InterceptorVetoException;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.certificate.ClientCertificates;
import com.taldezo.iam.techclient.api.domain.model.certificate.MutableClientCertificates;

/**
 * Interceptor for client certificates changed events.
 */
public interface ClientCertificatesChangeInterceptor extends Interceptor {

    /**
     * Called before new client certificates will be inserted.
     * @param clientId The identity of the technical client.
     * @param certificatesToInsert The new client certificates.
     * @throws InterceptorVetoException if the veto must be passed to the caller.
     */
    default void beforeClientCertificatesInsert(Identity<TechnicalClient> clientId,
                                                MutableClientCertificates certificatesToInsert)
            throws InterceptorVetoException {
    }

    /**
     * Called after client certificates have been inserted.
     * @param clientId The identity of the technical client.
     * @param insertedCertificates The new client certificates.
     */
    default void afterClientCertificatesInsert(Identity<TechnicalClient> clientId,
                                               ClientCertificates insertedCertificates) {
    }


    /**
     * Called before client certificates will be updated.
     * @param clientId The identity of the technical client.
     * @param certificatesBeforeUpdate The certificates before they are updated.
     * @param certificatesWithUpdates The certificates that contain the changes.
     * @throws InterceptorVetoException if the veto must be passed to the caller.
     */
    default void beforeClientCertificatesUpdate(Identity<TechnicalClient> clientId,
                                                ClientCertificates certificatesBeforeUpdate,
                                                MutableClientCertificates certificatesWithUpdates)
            throws InterceptorVetoException{
    }

    /**
     * Called after client certificates have been updated.
     * @param clientId The identity of the technical client.
     * @param certificatesBeforeUpdate  The certificates before they are updated.
     * @param certificatesAfterUpdate The updated certificates.
     */
    default void afterClientCertificatesUpdate(Identity<TechnicalClient> clientId,
                                               ClientCertificates certificatesBeforeUpdate,
                                               ClientCertificates certificatesAfterUpdate) {
    }

}
