package com.taldezo.iam.core.misc.authen.credential;

/** X509Certificate, user name and clients' address credential. */
public interface CertificateUserClientAddressCredential extends CertificateUserCredential, ClientAddressCredential {
}
