/*
 * Immutable client identifier created through a static factory that rejects null. It is compared
 * by value, or against a raw string through hasId.
 */
package com.taldezo.iam.oauth2.api.domain.model;

import static java.util.regex.Pattern.compile;

import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2ClientId {

    /**
     * Matches one or more letters, digits, hyphens, underscores or dots; the hyphen after 0-9 is
     * literal. For example, "app-1_v2.0" matches and "app 1" does not.
     */
    public static final String ALLOWED_CLIENTID_CHARACTERS_REGEX = "[a-zA-Z0-9-_.]+";

    public static final Pattern ALLOWED_CLIENTID_CHARACTERS_PATTERN = compile(ALLOWED_CLIENTID_CHARACTERS_REGEX);

    @NonNull
    String id;

    public static OAuth2ClientId oAuth2ClientId(String id) {
        return new OAuth2ClientId(id);
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Returns false for a null otherId instead of throwing, because String.equals returns false
     * for null.
     */
    public boolean hasId(String otherId) {
        return this.id.equals(otherId);
    }
}
