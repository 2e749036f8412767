package com.taldezo.iam.core.misc.authen.credential;

/** User's certificate and token (e.g., one time password). */
public interface CertificateTokenCredential extends CertificateCredential, TokenCredential {
}
