/*
 * Decides whether a credential is accepted; true means it passed verification.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.core.misc.authen.credential.Credential;

@FunctionalInterface
public interface CredentialVerifier {

	boolean verify(Credential credential);

}
