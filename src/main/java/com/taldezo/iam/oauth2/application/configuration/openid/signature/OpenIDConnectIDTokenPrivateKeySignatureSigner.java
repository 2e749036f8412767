/*
 * Signs OIDC ID tokens with a private key taken from a keystore. Keystore loading, key selection
 * and the signer itself all come from PrivateKeyJwtSignatureConfig. This class adapts that
 * inherited state to the ID-token signer interface: it forwards getSigner(),
 * getSignatureVerificationInformation() and getAlgorithm(), and it returns true from the
 * isIncludeKid() hook.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.signature;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.oauth2.application.configuration.signature.PrivateKeyJwtSignatureConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenBuilder;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.Optional;

@Plugin(
        description = "ID tokens will be signed using a private key signature.",
        displayName = "OIDC ID Token Private Key Signature")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OpenIDConnectIDTokenPrivateKeySignatureSigner extends PrivateKeyJwtSignatureConfig implements OpenIDConnectIDTokenSigner {

    /**
     * Passes the algorithm and the four keystore values straight to the superclass. The Lombok
     * builder exposes exactly these five arguments.
     */
    @Builder
    public OpenIDConnectIDTokenPrivateKeySignatureSigner(PrivateKeyJwtSignatureConfig.Algorithm algorithm, File keystoreFile, String keystorePassword, String signingKeyAlias, String signingKeyPassword) {
        super(algorithm, keystoreFile, keystorePassword, signingKeyAlias, signingKeyPassword);
    }

    @Override
    public IdToken signed(IdTokenBuilder idTokenBuilder, OAuth2Client client) throws IdTokenBuilder.IdTokenException {
        // The client is not used here; the key comes only from the configured keystore, so every
        // client gets tokens signed with the same key.
        return idTokenBuilder.sign(getSigner());
    }

    @Override
    public Optional<SignatureVerificationInformation> signatureVerificationInformation() {
        // Optional.of requires a non-null value, so a null from the superclass would throw here
        // instead of producing an empty result.
        return Optional.of(getSignatureVerificationInformation());
    }

    @Override
    public Optional<String> algorithm() {
        // Goes from the configured enum to its JWS algorithm and returns that constant's name.
        return Optional.of(getAlgorithm().getAlgorithm().name());
    }

    @Override
    protected boolean isIncludeKid() {
        // signed ID tokens carry the key ID header
        return true;
    }
}
