package com.taldezo.iam.core.misc.authen.credential;

/** Certificate and password credential. */
public interface CertificatePasswordCredential extends CertificateCredential, PasswordCredential {
}
