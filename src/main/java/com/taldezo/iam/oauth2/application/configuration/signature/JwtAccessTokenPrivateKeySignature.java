/*
 * Provides a keystore-backed private key signer for JWT access tokens. The constructor hands the
 * algorithm, keystore and key settings to the shared private key signature config, which supplies
 * the signer through getSigner. The two Optional accessors expose that signer and its verification
 * information. The key ID header is switched on unconditionally.
 */
package com.taldezo.iam.oauth2.application.configuration.signature;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.service.jwt.signature.PrivateKeyJwtSigner;
import com.taldezo.iam.oauth2.application.configuration.token.JwtAccessTokenSignature;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import java.io.File;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * JWT Access Token Private Key Signature configuration.
 */
@Plugin(
    displayName = "JWT Access Token Private Key Signature",
    description = "JWT Access Tokens will be signed using a private key signature."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class JwtAccessTokenPrivateKeySignature extends PrivateKeyJwtSignatureConfig implements JwtAccessTokenSignature {


    /**
     * Lombok generates a builder from these parameters; every value goes straight to the base
     * config, and this class keeps no state of its own.
     */
    @Builder
    public JwtAccessTokenPrivateKeySignature(Algorithm algorithm, File keystoreFile, String keystorePassword,
                                             String signingKeyAlias, String signingKeyPassword) {
        super(algorithm, keystoreFile, keystorePassword, signingKeyAlias, signingKeyPassword);
    }

    @Override
    public Optional<PrivateKeyJwtSigner> getOptionalSigner() {
        // Optional.of throws NullPointerException if getSigner returns null, so this Optional is
        // always present.
        return Optional.of(getSigner());
    }

    @Override
    public Optional<SignatureVerificationInformation> getOptionalSignatureVerificationInformation() {
        // The signer already returns an Optional, so an empty result from the signer passes
        // through unchanged.
        return getSigner().getSignatureVerificationInformation();
    }

    @Override
    protected boolean isIncludeKid() {
        // The 'kid' is always included in the signature.
        return true;
    }
}
