/*
 * Describes a registered OAuth 2.0 client through read-only accessors for its identity,
 * credentials, scope rules, redirect endpoints, lock state and display texts. Optional results
 * mark settings a client may lack.
 */
package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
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

public interface OAuth2Client {

	OAuth2ClientId clientId();

	AuthorizationServerId authorizationServerId();

	Optional<OAuth2ClientSecret> clientSecret();

	Set<OAuth2ClientCertificate> clientCertificates();

	AllowedScopes allowedScopes();

	Set<OAuth2Scope> alwaysGrantedScopes();

	Optional<String> defaultRedirectUri();

	Set<String> redirectUris();

	Optional<String> backChannelLogoutUri();

	Optional<HttpClient> httpClient();

	Optional<LockInfo> lockInfo();

	LocalizedAttribute clientName();

	LocalizedAttribute additionalInfo();

	/**
	 * Returns a verifier chosen for the given token, or empty; how the choice is made is left to
	 * the implementation.
	 */
	Optional<JwsVerifier> verifierFor(JsonWebSignatureToken jsonWebSignatureToken);

	Optional<PkceCodeChallengeMethod> pkceCodeChallengeMethod();

}
