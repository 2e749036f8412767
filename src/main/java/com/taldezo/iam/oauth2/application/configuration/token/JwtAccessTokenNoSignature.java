/*
 * Provides the unsigned choice for JWT access tokens. Both lookups return empty, so
 * JwtAccessTokenFormatConfig builds its generator with no signer, and its
 * signatureVerificationInformation() also yields empty.
 */
package com.taldezo.iam.oauth2.application.configuration.token;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.service.jwt.signature.PrivateKeyJwtSigner;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Builder
@NoArgsConstructor
@Plugin(
        description = "JWT Access Tokens will not be signed.<p><b>Security Warning:</b> The consumer must not trust the content of the JWT and therefore not use it as authenticated data.",
        displayName = "JWT Access Token No Signature"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class JwtAccessTokenNoSignature implements JwtAccessTokenSignature {

    public static final String JWT_ACCESS_TOKEN_NO_SIGNATURE_DISPLAY_NAME = "JWT Access Token No Signature";

    /**
     * Being empty, this makes JwtAccessTokenFormatConfig pass a null signer to the generator
     * builder.
     */
    @Override
    public Optional<PrivateKeyJwtSigner> getOptionalSigner() {
        return Optional.empty();
    }

    @Override
    public Optional<SignatureVerificationInformation> getOptionalSignatureVerificationInformation() {
        return Optional.empty();
    }
}
