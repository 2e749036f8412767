package com.taldezo.iam.core.misc.authen.credential;

/** X509Certificate and user name credential. */
public interface CertificateUserCredential extends CertificateCredential, UserCredential {
}
