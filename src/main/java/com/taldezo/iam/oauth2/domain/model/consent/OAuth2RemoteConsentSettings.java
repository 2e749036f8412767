/*
 * Holds the fixed settings for handing user consent to a remote service: the consent URI, a
 * signer, encrypter and validity for the outgoing JWT ticket, and a callback URI, verifier and
 * decrypter for the reply. Instances come only from the builder, since the constructor is private.
 * Getters are fluent, such as validity().
 */
package com.taldezo.iam.oauth2.domain.model.consent;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDecrypter;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketEncrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Builder
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@Accessors(fluent = true)
public final class OAuth2RemoteConsentSettings implements OAuth2ConsentSettings {
    URI remoteConsentUri;
    JwtSigner signer;
    JwtTicketEncrypter encrypter;
    Duration validity;
    URI callbackUri;
    JwtSignatureVerifier verifier;
    JwtTicketDecrypter decrypter;
    /**
     * The builder has no default here, so an unset value is null, not Optional.empty().
     */
    Optional<Role> wafCredential;
}
