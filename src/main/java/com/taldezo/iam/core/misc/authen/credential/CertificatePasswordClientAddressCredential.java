package com.taldezo.iam.core.misc.authen.credential;

/** Certificate, password and user's client address credential. */
public interface CertificatePasswordClientAddressCredential extends CertificatePasswordCredential,
    ClientAddressCredential {
}
