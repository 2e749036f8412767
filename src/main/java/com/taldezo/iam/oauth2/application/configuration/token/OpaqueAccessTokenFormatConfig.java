/*
 * Selects opaque, random-string access tokens. The generator handed in by the caller is returned
 * as is, and both the signature verification data and the JWT settings are empty because no JWT is
 * built.
 */
package com.taldezo.iam.oauth2.application.configuration.token;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.oauth2.domain.model.settings.JwtAccessTokenFormatSettings;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenGenerator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Builder
@NoArgsConstructor
@Plugin(description = "Generates OAuth 2.0 Access Tokens using random strings.", displayName = "Opaque Access Token Format")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class OpaqueAccessTokenFormatConfig implements AccessTokenFormatConfig {

    /**
     * Returns the caller's random generator itself, so token length and lifetime come from however
     * that generator was set up.
     */
    @Override
    public OAuth2TokenGenerator accessTokenGenerator(int tokenRandomPartLength, OAuth2TokenGenerator randomTokenGenerator, int accessTokenExpiresIn) {
        return randomTokenGenerator;
    }

    @Override
    public Optional<SignatureVerificationInformation> signatureVerificationInformation() {
        return Optional.empty();
    }

    /**
     * Empty settings mean this format carries no JWT claim settings.
     */
    @Override
    public Optional<JwtAccessTokenFormatSettings> settings() {
        return Optional.empty();
    }
}
