/*
 * Holds one OAuth 2.0 client's configuration as an immutable value, built through the Lombok
 * builder or the all-args constructor, with fluent getters such as clientId() instead of
 * getClientId(). Every field is non-null, so settings that are absent are passed as
 * Optional.empty() or an empty set, and a null argument fails at construction. Two methods derive
 * values from the stored fields: a default redirect URI and a signature verifier for a given
 * token.
 */
package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwsVerifierFactory;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.AllowedScopes;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;
import com.taldezo.iam.oauth2.domain.model.client.locales.LocalizedAttribute;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificate;

import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Value class representing an OAuth 2.0 client.
 *
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@Builder
public final class OAuth2ClientImpl implements OAuth2Client {

  @NonNull
  private final AuthorizationServerId authorizationServerId;

  @NonNull
  private final OAuth2ClientId clientId;

  @NonNull
  private final LocalizedAttribute clientName;

  @NonNull
  private final LocalizedAttribute additionalInfo;

  @NonNull
  private final Optional<OAuth2ClientSecret> clientSecret;

  @NonNull
  private final Set<OAuth2ClientCertificate> clientCertificates;

  @NonNull
  private final AllowedScopes allowedScopes;

  @NonNull
  private final Set<OAuth2Scope> alwaysGrantedScopes;

  /**
   * Being a set, repeated URIs collapse into one entry, which matters for the single-entry check
   * in defaultRedirectUri.
   */
  @NonNull
  private final Set<String> redirectUris;

  @NonNull
  private final Optional<String> backChannelLogoutUri;

  @NonNull
  private final Optional<HttpClient> httpClient;

  @NonNull
  private final Optional<LockInfo> lockInfo;

  @NonNull
  private final Optional<JwsVerifierFactory> jwsVerifierFactory;

  @NonNull
  private final Optional<PkceCodeChallengeMethod> pkceCodeChallengeMethod;

  @Override
  public Optional<String> defaultRedirectUri() {
    // A default exists only when exactly one URI is registered: {"a"} gives "a", while an empty
    // set or {"a","b"} gives empty.
    return redirectUris.size() == 1 ? redirectUris.stream().findFirst() : Optional.empty();
  }

  @Override
  public Optional<JwsVerifier> verifierFor(JsonWebSignatureToken jwt) {
    // Empty when no factory is configured; otherwise the factory's own result, empty or not, is
    // returned unchanged.
    return jwsVerifierFactory.flatMap(factory -> factory.create(jwt));
  }
}
