package com.taldezo.iam.techclientreg.application.service.oauth2;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MtlsCertificate;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.LoginOAuth2TechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClientMetadataImpl;
import com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.api.domain.model.request.CertificateRequestCredential;
import com.taldezo.iam.techclientreg.api.domain.model.request.RequestCredential;
import com.taldezo.iam.techclientreg.api.domain.service.oauth2.OAuth2ClientMetadataProcessor;
import com.taldezo.iam.techclientreg.application.configuration.oauth2dcr.DefaultOAuth2ClientRegistrationConfig;
import com.taldezo.iam.techclientreg.application.service.oauth2.clientid.DcrClientIdGenerator;
import com.taldezo.iam.techclientreg.domain.model.registration.GrantProcessor;
import com.taldezo.iam.techclientreg.domain.service.OAuth2ClientRegistrationLogic;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Default, configurable implementation of the DCR logic.
 * <p>
 * The key behavior can be configured, for example, the way the client ID is generated or whether and how a client
 * secret is generated.
 * <p>
 * In addition to the configurable behavior, a set of {@link OAuth2ClientMetadataProcessor} instances is used to update
 * the client metadata. All provided grant processors and additional processors are always evaluated.
 *
 * Technical clients created as the result from the registration logic are not persisted. It is the responsibility of
 * the callers to these methods to persist it as needed.
 */
@LogicForConfig(DefaultOAuth2ClientRegistrationConfig.class)
public class DefaultOAuth2TechClientRegistrationLogic implements OAuth2ClientRegistrationLogic {

    private static final ELogger LOG = ELoggerFactory.getLogger(DefaultOAuth2TechClientRegistrationLogic.class);

    /**
     * Used as the display name when the request metadata has no client name.
     */
    public static final String FALLBACK_DISPLAY_NAME = "DCR OAuth 2.0 Client";

    private final Provider<Optional<RequestCredential>> credential;
    private final Provider<DcrClientIdGenerator> clientIdGenerator;
    private final Provider<Optional<SecretStringGenerator>> clientSecretGenerator;
    private final Provider<List<GrantProcessor>> grantProcessors;
    private final Provider<List<OAuth2ClientMetadataProcessor>> additionalProcessors;
    private final Provider<AuthorizationServerId> authorizationServerId;

    /**
     *
     * @param credential the request credential of the DCR request. Used to generate the mTLS credential if it is a
     *                   certificate.
     * @param clientIdGenerator generation of the client id
     * @param clientSecretGenerator generation of the client secret. Empty if no secret should be generated.
     * @param grantProcessors generation of metadata fields related to the grant types
     * @param additionalProcessors additional generation of metadata fields
     * @param authorizationServerId id of the authorization server
     */
    @Inject
    public DefaultOAuth2TechClientRegistrationLogic(Provider<Optional<RequestCredential>> credential,
                                                    Provider<DcrClientIdGenerator> clientIdGenerator,
                                                    Provider<Optional<SecretStringGenerator>> clientSecretGenerator,
                                                    Provider<List<GrantProcessor>> grantProcessors,
                                                    Provider<List<OAuth2ClientMetadataProcessor>> additionalProcessors,
                                                    Provider<AuthorizationServerId> authorizationServerId) {
        this.credential = credential;
        this.clientIdGenerator = clientIdGenerator;
        this.clientSecretGenerator = clientSecretGenerator;
        this.grantProcessors = grantProcessors;
        this.additionalProcessors = additionalProcessors;
        this.authorizationServerId = authorizationServerId;
    }

    /**
     * Performs the dynamic client registration for the currently selected authorization server. The following tasks
     * are performed:
     * <br><ul>
     * <li>generation of a new client id
     * <li>optional generation of a client secret
     * <li>extend the request metadata with fields related to the grant types the client claims to support
     * <li>generate additional metadata values.
     * </ul>
     *
     * @param registrationRequest metadata provided by the caller.
     * @return the newly registered technical client.
     */
    @Override
    public OAuth2ClientRegistrationResponse registerClient(final OAuth2ClientRegistrationRequest registrationRequest) {
        // The client ID is checked before any builder work. An empty result or a character-pattern
        // mismatch ends registration with an invalid-client-metadata error, whichever generator is
        // configured.
        Optional<OAuth2ClientId> clientId = clientIdGenerator.get()
                .generateClientId(registrationRequest);
        if (clientId.isEmpty() || !validateClientId(clientId.get())) {
            return OAuth2ClientRegistrationResponse.failure(OAuth2ClientRegistrationError.invalidClientMetadata("Invalid clientId"));
        }

        // The issue time is the current instant. An mTLS certificate is attached only when the
        // request credential is a certificate credential; otherwise this field stays empty.
        final var builder = OAuth2TechClientMetadataImpl.builder(clientId.get(), authorizationServerId.get())
                .clientIdIssuedAt(Optional.of(Instant.now()))
                .mtlsCertificate(createMtlsCertificate());

        // Processors run in list order and share one builder. The first processor that returns an
        // error ends registration at once, and the remaining processors are not run.
        for (final OAuth2ClientMetadataProcessor handler : allProcessors()) {
            Optional<OAuth2ClientRegistrationError> error = handler.updateClient(registrationRequest, builder);
            if (error.isPresent()) {
                return OAuth2ClientRegistrationResponse.failure(error.get());
            }
        }

        // The secret is decided only after all processors have run, because they may set the token
        // endpoint auth method. This intermediate build is used only to read that method; the
        // final build follows once the secret is set.
        builder.clientSecret(generateClientSecretIfNeeded(builder.build().getTokenEndpointAuthMethod()));
        final var metadata = builder.build();
        // The technical client gets its own random UUID as identity, separate from the OAuth
        // client ID, and starts with no lock info.
        final var techClient = LoginOAuth2TechClientImpl.builder()
                .id(TechClientIdentityFactory.techClientId(UUID.randomUUID().toString()))
                .displayName(metadata.getClientName().orElse(FALLBACK_DISPLAY_NAME))
                .metadata(metadata)
                .lockInfo(Optional.empty())
                .build();

        return OAuth2ClientRegistrationResponse.success(techClient);
    }

    /**
     * Uses the allowed-characters pattern of OAuth2ClientId. A rejected ID is logged only in
     * quoted form.
     */
    private boolean validateClientId(OAuth2ClientId clientId) {
        boolean clientIdIsValid = OAuth2ClientId.ALLOWED_CLIENTID_CHARACTERS_PATTERN.matcher(clientId.id()).matches();
        if (!clientIdIsValid) {
            LOG.info("Client ID contains invalid characters: " + LogUtil.logSafeQuote(clientId.id()));
        }
        return clientIdIsValid;
    }

    /**
     * A secret is created only when a secret generator is configured and the auth method needs
     * one. For example, "client_secret_basic" gets a secret, while "none" or "private_key_jwt" get
     * none.
     */
    private Optional<OAuth2ClientSecret> generateClientSecretIfNeeded(Optional<String> tokenEndpointAuthMethod) {
        if (clientSecretGenerator.get().isPresent() && requiresClientSecret(tokenEndpointAuthMethod)) {
            return Optional.of(new OAuth2ClientSecret(clientSecretGenerator.get().get().createString(null)));
        } else {
            return Optional.empty();
        }
    }

    private boolean requiresClientSecret(Optional<String> tokenEndpointAuthMethod) {
        // An absent auth method never requires a secret. The prefix match is case-sensitive.
        return tokenEndpointAuthMethod.isPresent() && tokenEndpointAuthMethod.get().startsWith("client_secret_");
    }

    /**
     * Any other credential type, or no credential at all, yields an empty optional. Only the
     * issuer and subject are copied from the certificate credential.
     */
    private Optional<MtlsCertificate> createMtlsCertificate() {
        return this.credential.get()
                .filter(CertificateRequestCredential.class::isInstance)
                .map(CertificateRequestCredential.class::cast)
                .map(credential -> MtlsCertificate.builder()
                        .issuer(credential.getIssuer())
                        .subject(credential.getSubject())
                        .build());
    }

    /**
     * A new list is built on each call, so the grant processors always run before the additional
     * processors.
     */
    private List<OAuth2ClientMetadataProcessor> allProcessors() {
        final List<OAuth2ClientMetadataProcessor> list = new ArrayList<>();
        list.addAll(grantProcessors.get());
        list.addAll(additionalProcessors.get());
        return list;
    }
}
