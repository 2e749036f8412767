package com.taldezo.iam.common.domain.model.sso;

import java.nio.charset.Charset;
import java.util.Optional;

/**
 * Stores the settings for a SsoTicketStep.
 */
public record SsoTicketStepSettings(String usernameTicketKey,
                                    Optional<String> providedUsernameKey,
                                    boolean allowLockedUsers,
                                    boolean ignoreTicketDataOfTicketsForAuthenticatedUser,
                                    Optional<Charset> urlEncoding,
                                    boolean isRepresentation) {
}
