package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.token.CertificateToken;

import java.security.cert.X509Certificate;

/**
 * Looks up the certificate token that belongs to a client certificate.
 */
public interface CertificateMatcher {

    /**
     * @param certificate the client certificate
     * @return the matching token, or null if there is none
     * @throws NotUniqueException if several tokens match
     * @throws PersisterException if the lookup fails
     */
    CertificateToken retrieveCertificateToken(X509Certificate certificate) throws PersisterException, NotUniqueException;

    /**
     * Records a usage of the token (last usage date and number of usages).
     *
     * @return true if the statistics were written
     * @throws PersisterException if writing fails
     */
    boolean updateTokenStatistics(CertificateToken token) throws PersisterException;
}
