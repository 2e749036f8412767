package com.taldezo.iam.core.misc.authen.credential;

/** Certificate, user name, password and user's client address credential. */
public interface CertificateUserPasswordClientAddressCredential extends CertificateUserPasswordCredential,
    ClientAddressCredential {
}
