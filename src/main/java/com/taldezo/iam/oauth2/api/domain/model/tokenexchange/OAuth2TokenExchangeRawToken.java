package com.taldezo.iam.oauth2.api.domain.model.tokenexchange;

import static lombok.AccessLevel.PRIVATE;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.FieldDefaults;

/**
 * Represents a raw token received within a token exchange request.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Value
@Builder
public class OAuth2TokenExchangeRawToken {

    /**
     * Lombok adds null checks for both fields, so building without a value or a type throws
     * NullPointerException.
     */
    @NonNull
    String value;

    @NonNull
    OAuth2TokenExchangeTokenType type;
}
