/*
 * Holds a token's link to another token as an optional key plus a hash, and converts it to and
 * from one stored string. fromRawToken builds the keyed form from a generated token. fromDbValue
 * parses a stored string and toDbValue writes it back, so a keyed reference round-trips as
 * "key~hash" and an unkeyed one as the bare hash.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public final class LinkedTokenReference {
    // Database form "key~hash"; values that do not match are treated as a plain hash.
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+~[a-zA-Z0-9+/]+={0,2}");

    @Getter
    private final Optional<OAuth2TokenKey> tokenKey;

    @Getter
    private final String tokenHash;

    private LinkedTokenReference(final String tokenHash) {
        this.tokenKey = Optional.empty();
        this.tokenHash = tokenHash;
    }

    private LinkedTokenReference(final OAuth2TokenKey tokenKey, final String tokenHash) {
        this.tokenKey = Optional.of(tokenKey);
        this.tokenHash = tokenHash;
    }

    public static LinkedTokenReference fromRawToken(final RawOAuth2TokenWithHash rawToken) {
        return new LinkedTokenReference(rawToken.getTokenKey(), rawToken.getHash());
    }

    public static LinkedTokenReference fromDbValue(final String value) {
        // Blank input, including null, raises ViolationException instead of yielding an empty
        // hash.
        if (StringUtils.isBlank(value)) {
            throw new ViolationException("TokenReference Value is null or empty.");
        }
        // A match needs key characters from letters, digits, '_' and '-', one '~', then base64
        // characters with up to two '=' of padding; for example "abc~XYZ=" gives key "abc" and
        // hash "XYZ=".
        if (TOKEN_PATTERN.matcher(value).matches()) {
            final String key = StringUtils.substringBefore(value, "~");
            final String hash = StringUtils.substringAfter(value, "~");
            return new LinkedTokenReference(OAuth2TokenKey.tokenKey(key), hash);
        } else {
            // Anything else, such as a hash with no '~', keeps the whole value as the hash and has
            // no key.
            return new LinkedTokenReference(value);
        }
    }

    public String toDbValue() {
        if (tokenKey.isPresent()) {
            return tokenKey.get().getValue() + "~" + tokenHash;
        } else {
            return tokenHash;
        }
    }
}
