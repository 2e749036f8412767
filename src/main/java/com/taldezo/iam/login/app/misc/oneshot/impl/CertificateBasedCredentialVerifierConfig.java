package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CertificateBasedCredentialVerifierFactory;

/*
 * Configuration interface for credential verifiers that are specific to one certificate used for signing.
 */
public interface CertificateBasedCredentialVerifierConfig extends CertificateBasedCredentialVerifierFactory {
}
