package com.taldezo.iam.oauth2.domain.model.logoutaction;

import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * The settings for a {@link com.taldezo.iam.oauth2.domain.model.client.OAuth2Client} of an {@link
 * com.taldezo.iam.oauth2.domain.model.client.AuthorizationServer} for preparing a back-channel logout.
 *
 * @param signer                          the {@link OpenIDConnectIDTokenSigner} for signing the back-channel logout token
 * @param issuer                          the {@link Issuer} of the back-channel logout token and signer
 * @param clientSettings                  the {@link BackchannelLogoutClientSettings} for the {@link
 *                                        com.taldezo.iam.oauth2.domain.model.client.OAuth2Client} to which the back-channel logout request is sent
 * @param clientLoader                    the {@link OAuth2Client} of {@link com.taldezo.iam.oauth2.domain.model.client.AuthorizationServer} of the {@link
 *                                        com.taldezo.iam.oauth2.domain.model.OAuth2Session}
 * @param tokenRepresentation             the {@link OAuth2TokenRepresentation} for log entries containing a token
 */
public record BackchannelLogoutSettings(OpenIDConnectIDTokenSigner signer,
                                        Issuer issuer,
                                        BackchannelLogoutClientSettings clientSettings,
                                        Supplier<Optional<OAuth2Client>> clientLoader,
                                        OAuth2TokenRepresentation tokenRepresentation) {

}
