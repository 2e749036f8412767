/*
 * Leaves ID tokens unsigned. signed() ignores the client and returns idTokenBuilder.unsigned().
 * Both verification information and algorithm are empty, since no signature or key is involved.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.signature;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenBuilder;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        description =
                "ID tokens will not be signed. " +
                "<p><b>Security Warning:</b> ID tokens should always be signed. Do not use this plugin unless the client is " +
                "unable to verify the signature.</p>",
        displayName = "OIDC ID Token No Signature")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
public class OpenIDConnectIDTokenNoSignatureSigner implements OpenIDConnectIDTokenSigner {

    /**
     * Unlike the signing implementations, this declares no IdTokenException and never looks at the
     * client or its secret.
     */
    @Override
    public IdToken signed(IdTokenBuilder idTokenBuilder, OAuth2Client client) {
        return idTokenBuilder.unsigned();
    }

    @Override
    public Optional<SignatureVerificationInformation> signatureVerificationInformation() {
        return Optional.empty();
    }

    /**
     * Empty rather than a name, so callers reading algorithm() get no algorithm to report for
     * these tokens.
     */
    @Override
    public Optional<String> algorithm() {
        return Optional.empty();
    }
}
