package com.taldezo.iam.oauth2.api.domain.model.tokenexchange;

import static lombok.AccessLevel.PRIVATE;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a target audience requested within a token request.<br>
 * OAuth 2.0 Token Exchange - RFC8693
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = PRIVATE)
@SuppressWarnings("PMD.AccessorMethodName")
public class OAuth2TokenExchangeTargetAudience {

    /**
     * The constructor is private, so instances come only from audience() and never hold a blank
     * string.
     */
    @NonNull String audience;

    /**
     * Converts a collection of strings to a list of {@link OAuth2TokenExchangeTargetAudience}, skipping blank ones.
     *
     * @param audiences a collection of audiences provided as Strings
     * @return a list of target audiences
     */
    public static List<OAuth2TokenExchangeTargetAudience> convertToAudiences(Collection<String> audiences) {
        // Blank entries are dropped, so the result can be shorter than the input. Order is kept,
        // and the returned list is unmodifiable.
        return audiences.stream().map(OAuth2TokenExchangeTargetAudience::audience)
                .filter(Optional::isPresent).map(Optional::get).toList();
    }

    /**
     * Creates a target audience.
     *
     * @param audience requested audience
     * @return the audience in an {@link Optional}, empty if the given audience is blank
     */
    public static Optional<OAuth2TokenExchangeTargetAudience> audience(String audience) {
        // Optional.of throws NullPointerException on a null argument; only blank strings yield an
        // empty Optional.
        return Optional.of(audience).filter(StringUtils::isNotBlank).map(OAuth2TokenExchangeTargetAudience::new);
    }
}
