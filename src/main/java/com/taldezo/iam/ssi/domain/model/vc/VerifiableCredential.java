/*
 * Pairs a credential identifier with the user who holds it.
 */
package com.taldezo.iam.ssi.domain.model.vc;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public record VerifiableCredential(VerifiableCredentialId credentialId, UserId userId) {}
