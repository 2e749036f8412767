/*
 * Builds a session-state string from the optional user-agent state: client id, redirect-URI web
 * origin, state and a fresh 20-character salt are joined by spaces, SHA-256 hashed and
 * hex-encoded, then followed by a dot and the salt. Without a state it returns empty.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.WebOrigin;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.digests.SHA256Digest;

@RequiredArgsConstructor
public class OpenIdConnectSessionStateCalculator {
    private final Optional<OpenIDProviderUserAgentState> opuas;

    public Optional<String> sessionState(String redirectUri, OAuth2ClientId clientId) {
        if (opuas.isEmpty()) {
            return Optional.empty();
        }

        // A fresh salt per call means equal inputs give different results, and the appended salt
        // lets the hash be recomputed.
        var salt = AlphanumericRandomStringGenerator.generateAlphanumericRandomString(20);
        return Optional.of(sha256Hex(clientId.id() 
                         + " " + WebOrigin.webOrigin(URI.create(redirectUri)).getOrigin()
                         + " " + opuas.get().getState()
                         + " " + salt)
                         + "."  + salt);
    }

    private static String sha256Hex(final String str) {
        SHA256Digest sha256 = new SHA256Digest();
        // US-ASCII encodes one byte per char, so the string length equals the byte count.
        sha256.update(str.getBytes(StandardCharsets.US_ASCII), 0, str.length());
        byte[] sha256Hash = new byte[sha256.getDigestSize()];
        sha256.doFinal(sha256Hash, 0);
        return Hex.encodeHexString(sha256Hash);
    }
}
