/*
 * Turns technical clients from a repository into OAuth 2.0 client objects, looking each one up by
 * the configured authorization server and the client id. Both load methods share the same lookup
 * and conversion. For an unknown id, one returns an empty Optional and the other throws a
 * FailureException. Conversion copies the name, secret, certificate, scopes and redirect URIs from
 * the repository metadata and fills the remaining client features with empty values.
 */
package com.taldezo.iam.login.app.infrastructure.service.oauth2.clients;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.AllowedScopes;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientImpl;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.client.locales.EmptyLocalizedAttribute;
import com.taldezo.iam.oauth2.domain.model.client.locales.MapBasedLocalizedAttribute;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificate;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MtlsCertificate;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclient.auth.domain.service.repository.oauth2.OAuth2TechClientRepository;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

import static lombok.AccessLevel.PRIVATE;

/**
 * A {@link OAuth2ClientLoader} implementation that uses a {@link OAuth2TechClientRepository}.
 */
@RequiredArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public final class OAuth2ClientRepositoryClientLoader implements OAuth2ClientLoader {

    /**
     * When true, a client whose stored scope set is empty is treated as allowed all scopes. When
     * false, the stored set is passed on unchanged, even if empty.
     */
    boolean emptyScopeAttributeInterpretedAsAllScopesAllowed;
    @NonNull OAuth2TechClientRepository repository;
    /**
     * Passed with every client id to the repository lookup.
     */
    @NonNull AuthorizationServerId authorizationServerId;

    @Override
    public Optional<OAuth2Client> tryLoadClient(OAuth2ClientId clientId) {
        return findById(clientId).map(this::toAuthClient);
    }

    @Override
    public OAuth2Client loadClient(OAuth2ClientId clientId) {
        return findById(clientId).map(this::toAuthClient).orElseThrow(() -> notFoundException(clientId.id()));
    }

    private Optional<OAuth2TechClient> findById(OAuth2ClientId clientId) {
        return repository.findBy(authorizationServerId, clientId);
    }

    private static FailureException notFoundException(@NonNull String clientId) {
        // The client id goes through the log-safe quoting helper before it is put into the
        // message.
        return new FailureException("Client with clientId " + LogUtil.logSafeQuote(clientId) + " not found in OAuth 2.0 client repository");
    }

    private static Set<String> redirectUris(Set<URI> redirectUris) {
        // toASCIIString percent-encodes non-ASCII characters, so a path segment containing ü
        // becomes %C3%BC. URIs that yield the same string collapse into a single entry of the set.
        return redirectUris.stream().map(URI::toASCIIString).collect(Collectors.toSet());
    }

    private OAuth2Client toAuthClient(OAuth2TechClient repositoryClient) {
        OAuth2TechnicalClientMetadata metadata = repositoryClient.getMetadata();
        // The authorization server id comes from the client's own metadata, not from the field
        // used for the lookup. Features the metadata does not carry (additional info,
        // always-granted scopes, back-channel logout, HTTP client, JWS verifier, PKCE method) are
        // set to empty values.
        return OAuth2ClientImpl.builder()
                .authorizationServerId(metadata.getAuthorizationServerId())
                .clientId(metadata.getClientId())
                .clientName(new MapBasedLocalizedAttribute(metadata.getClientName(), metadata.getClientNameTranslations()))
                .additionalInfo(EmptyLocalizedAttribute.emptyLocalizedAttribute())
                .clientSecret(metadata.getClientSecret())
                .clientCertificates(clientCertificate(metadata.getMtlsCertificate()))
                .allowedScopes(allowedScopes(metadata))
                .alwaysGrantedScopes(Set.of())
                .redirectUris(redirectUris(metadata.getRedirectUris()))
                .backChannelLogoutUri(Optional.empty())
                .httpClient(Optional.empty())
                .lockInfo(repositoryClient.getLockInfo())
                .jwsVerifierFactory(Optional.empty())
                .pkceCodeChallengeMethod(Optional.empty())
                .build();
    }

    private AllowedScopes allowedScopes(OAuth2TechnicalClientMetadata metadata) {
        // Example: with the flag on and scopes {}, the result is allScopesAllowed. With scopes
        // {openid}, or with the flag off, the stored set is used as is.
        if (emptyScopeAttributeInterpretedAsAllScopesAllowed && metadata.getScopes().isEmpty()) {
            return AllowedScopes.allScopesAllowed();
        }
        return new AllowedScopes(true, metadata.getScopes());
    }

    private static Set<OAuth2ClientCertificate> clientCertificate(Optional<MtlsCertificate> mtlsCertificate) {
        // An absent certificate gives an empty set and a present one gives a set with exactly one
        // entry.
        return mtlsCertificate.stream().map(OAuth2ClientRepositoryClientLoader::clientCertificate).collect(Collectors.toSet());
    }

    private static OAuth2ClientCertificate clientCertificate(MtlsCertificate certificate) {
        // Re-parses the encoded issuer and subject names with the RFC 4519 style, so printing and
        // comparing these distinguished names use that style.
        X500Name issuer = X500Name.getInstance(RFC4519Style.INSTANCE, certificate.getIssuer().getEncoded());
        X500Name subject = X500Name.getInstance(RFC4519Style.INSTANCE, certificate.getSubject().getEncoded());
        return OAuth2ClientCertificate.builder().subjectDn(subject).issuerDn(issuer).build();
    }
}
