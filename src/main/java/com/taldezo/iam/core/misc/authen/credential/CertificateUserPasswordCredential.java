package com.taldezo.iam.core.misc.authen.credential;

/** Certificate, user name and password credential. */
public interface CertificateUserPasswordCredential extends CertificateCredential, UserCredential, PasswordCredential,
    UserPasswordCredential, CertificatePasswordCredential, CertificateUserCredential {
}
