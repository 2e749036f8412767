/*
 * Immutable settings for filtering user-consent events. They hold pattern lists for accepted,
 * denied and always-granted scopes, each paired with a handleEmpty flag, plus optional client-id
 * and authorization-server-id patterns.
 */
package com.taldezo.iam.oauth2.domain.model.event;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record OAuth2UserConsentFilterSettings (@NonNull List<Pattern> acceptedScopesPatterns,
                                               boolean handleEmptyAcceptedScopes,
                                               @NonNull List<Pattern> deniedScopesPatterns,
                                               boolean handleEmptyDeniedScopes,
                                               @NonNull List<Pattern> alwaysGrantedScopesPatterns,
                                               boolean handleEmptyAlwaysGrantedScopes,
                                               @NonNull Optional<Pattern> clientIdPattern,
                                               @NonNull Optional<Pattern> authorizationServerIdPattern)
{
}
