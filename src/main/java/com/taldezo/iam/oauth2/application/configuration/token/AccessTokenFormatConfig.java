/*
 * Abstracts how an access token is produced. Each implementation supplies a token generator from
 * the shared random-part length, random generator and lifetime, together with optional signature
 * verification data and optional JWT settings.
 */
package com.taldezo.iam.oauth2.application.configuration.token;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.oauth2.domain.model.settings.JwtAccessTokenFormatSettings;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenGenerator;

import java.util.Optional;

public interface AccessTokenFormatConfig {

    OAuth2TokenGenerator accessTokenGenerator(int tokenRandomPartLength, OAuth2TokenGenerator randomTokenGenerator, int accessTokenExpiresIn);

    Optional<SignatureVerificationInformation> signatureVerificationInformation();

    Optional<JwtAccessTokenFormatSettings> settings();
}
