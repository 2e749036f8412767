package com.taldezo.iam.core.misc.authen.credential;

/** X509Certificate and clients' address credential. */
public interface CertificateClientAddressCredential extends CertificateCredential, ClientAddressCredential {
}
