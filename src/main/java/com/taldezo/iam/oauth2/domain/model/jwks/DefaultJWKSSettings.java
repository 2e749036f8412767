/*
 * Holds the signature verification information list exposed through JWKSSettings. Instances are
 * created only through the jwksSettings factory, because the constructor is private.
 */
package com.taldezo.iam.oauth2.domain.model.jwks;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;

import java.util.List;

import lombok.NonNull;

public final class DefaultJWKSSettings implements JWKSSettings {

    @NonNull
    private final List<SignatureVerificationInformation> signatureVerificationInformations;

    public static JWKSSettings jwksSettings(List<SignatureVerificationInformation> signatureVerificationInformations) {
        return new DefaultJWKSSettings(signatureVerificationInformations);
    }

    private DefaultJWKSSettings(@NonNull List<SignatureVerificationInformation> signatureVerificationInformations) {
        // Rejects null with a NullPointerException that names the parameter. The given list is
        // stored as-is, not copied, so later changes to it show through the getter.
        if (signatureVerificationInformations == null) {
            throw new NullPointerException("signatureVerificationInformations is marked non-null but is null");
        }
        this.signatureVerificationInformations = signatureVerificationInformations;
    }

    @Override
    @NonNull
    public List<SignatureVerificationInformation> signatureVerificationInformations() {
        return signatureVerificationInformations;
    }
}
