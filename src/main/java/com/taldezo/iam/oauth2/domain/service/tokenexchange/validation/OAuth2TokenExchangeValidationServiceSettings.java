package com.taldezo.iam.oauth2.domain.service.tokenexchange.validation;

import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeTokenIssuerId;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

/**
 * Domain object holding the settings of OAuth 2.0 Token Exchange validation service.
 */
@Value
@Builder
public class OAuth2TokenExchangeValidationServiceSettings {

    /**
     * Issuers of subject or actor token that are accepted.
     */
    @NonNull
    List<OAuth2TokenExchangeTokenIssuerId> allowedIssuers;

    /**
     * Says whether these settings apply to the subject token or the actor token, since one
     * settings class serves both.
     */
    @NonNull
    TokenKind tokenKind;

    /**
     * Enabled token types for subject or actor token.
     */
    @NonNull
    @Singular
    List<OAuth2TokenExchangeTokenType> allowedTokenTypes;

    /**
     * Each kind carries a short lower-case label, "subject" or "actor", which getDescription
     * returns.
     */
    public enum TokenKind {
        SUBJECT_TOKEN("subject"), ACTOR_TOKEN("actor");

        private final String description;

        TokenKind(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
