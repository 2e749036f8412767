/*
 * Looks up the encryption certificate for a mail recipient and reports any failure as the nested
 * checked CertificateLoadingException.
 */
package com.taldezo.iam.core.misc.email;

import jakarta.mail.Address;

import java.security.cert.X509Certificate;

/**
 * Provides the certificate with which an e-mail to a recipient is encrypted.
 */
public interface EmailCertificateProvider {

    /**
     * Signals that the certificate of a recipient cannot be loaded.
     */
    class CertificateLoadingException extends Exception {

        private static final long serialVersionUID = 1L;

        public CertificateLoadingException(String message) {
            super(message);
        }

        /**
         * Keeps the underlying cause, so the reason the load failed is not lost.
         */
        public CertificateLoadingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * @param email the recipient's address
     * @return the recipient's encryption certificate
     * @throws CertificateLoadingException if there is none or it cannot be loaded
     */
    X509Certificate getCertificateForMail(Address email) throws CertificateLoadingException;
}
