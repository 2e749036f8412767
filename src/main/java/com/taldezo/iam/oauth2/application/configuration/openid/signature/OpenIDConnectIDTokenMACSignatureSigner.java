/*
 * Signs OIDC ID tokens with an HMAC whose key is the requesting client's secret. The Algorithm
 * enum pairs each selectable HMAC variant with its minimum secret length. signed() turns the
 * secret into a new HmacJwtSigner for each token, and algorithm() reports the chosen variant's
 * name. The static validateKeyLength does not depend on any instance: it reads the effective
 * algorithm from a plugin configuration and rejects a secret that is shorter than that algorithm's
 * minimum.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.signature;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac;
import com.taldezo.iam.common.domain.service.jwt.signature.HmacJwtSigner;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenBuilder;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Plugin(
        description = "ID tokens will be signed using a Keyed-Hash Message Authentication Code (HMAC) using the client secret as key." +
                "<br>Notice that the client secret must have a minimum length depending on the selected algorithm (see property description).",
        displayName = "OIDC ID Token HMAC")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenIDConnectIDTokenMACSignatureSigner implements OpenIDConnectIDTokenSigner {

    /**
     * Each minimum equals the hash output size: 32 bytes for HS256, 48 for HS384, 64 for HS512.
     */
    @SuppressWarnings("unused")
    @Getter
    @AllArgsConstructor
    public enum Algorithm {
        HS256(JwsAlgorithmHmac.HS256, 32),
        HS384(JwsAlgorithmHmac.HS384, 48),
        HS512(JwsAlgorithmHmac.HS512, 64),
        ;

        private final JwsAlgorithmHmac algorithm;
        /**
         * validateKeyLength compares this against String.length(), which counts UTF-16 chars,
         * while signed() keys with UTF-8 bytes. For an ASCII secret the two counts match. A
         * 32-char secret with non-ASCII characters gives more than 32 key bytes.
         */
        private final int minSecretLengthInBytes;
    }

    /**
     * The field name must stay equal to ALGORITHM_FIELD, because validateKeyLength reads this
     * property from the configuration under that string.
     */
    @EnumProperty(
            description =
                    "<p>MAC based signature algorithm to use.</p>" +
                    "<p><b>Important:</b> The ID Token is signed using the client secret. Therefore, the client must have registered such a secret and it must be long enough for the selected algorithm:</p>" +
                            "<ul>" +
                            "<li>HS256: 32 characters</li>"+
                            "<li>HS384: 48 characters</li>"+
                            "<li>HS512: 64 characters</li>"+
                            "</ul>",
            optional = true,
            defaultValue = "HS256")
    private Algorithm algorithm;

    /**
     * Property key that validateKeyLength uses to look up the algorithm. Renaming the field
     * without changing this breaks that lookup.
     */
    public static final String ALGORITHM_FIELD = "algorithm";

    @Override
    public IdToken signed(IdTokenBuilder idTokenBuilder, OAuth2Client client) throws IdTokenBuilder.IdTokenException {
        // this string will be used as cleartext HMAC key -> mapping string to bytearray 1-on-1, in contrast to decoding string as Base64
        String clientSecret = client.clientSecret().map(OAuth2ClientSecret::getSecret).orElseThrow(() -> new ViolationException("No client secret present"));

        // The signer holds the selected JWS algorithm and the secret's UTF-8 bytes.
        // idTokenBuilder.sign then produces the signed token.
        return idTokenBuilder.sign(HmacJwtSigner.builder()
                .hmacAlgorithm(algorithm.getAlgorithm())
                .hmacKey(clientSecret.getBytes(StandardCharsets.UTF_8))
                .build());
    }

    /**
     * Returns empty: the key is the client's own secret, so there is no public counterpart to hand
     * out for verification.
     */
    @Override
    public Optional<SignatureVerificationInformation> signatureVerificationInformation() {
        return Optional.empty();
    }

    /**
     * Yields the JWS algorithm's constant name, e.g. "HS256" when HS256 is configured.
     */
    @Override
    public Optional<String> algorithm() {
        return Optional.of(algorithm.getAlgorithm().name());
    }

    /**
     * Resolves the effective algorithm for config, env and context through
     * EnumPropertyValueReader, then checks the secret length. Example: with HS384 configured, a
     * 40-char key gives 40 < 48 and throws "at least 48 characters…". A 48-char key passes.
     */
    public static void validateKeyLength(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, String key) throws PropertyTypeMismatchException, KeyLengthValidationException {
        Algorithm algorithm = EnumPropertyValueReader.effectiveConfigEnum(config, OpenIDConnectIDTokenMACSignatureSigner.ALGORITHM_FIELD, env, context);

        if (key.length() < algorithm.getMinSecretLengthInBytes()) {
            throw new KeyLengthValidationException("The client secret must be at least " + algorithm.getMinSecretLengthInBytes() + " characters for the signature algorithm " + algorithm.name());
        }
    }

    /**
     * Checked exception that carries only the message built in validateKeyLength.
     */
    public static class KeyLengthValidationException extends Exception {

        public KeyLengthValidationException(String message) {
            super(message);
        }
    }
}
