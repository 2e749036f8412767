/*
 * Immutable value built with the Lombok builder; getters are fluent, named like the fields, and
 * equality and toString cover all fields.
 */
package com.taldezo.iam.log.usertrail;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.time.Instant;
import java.util.Optional;

/**
 * One user trail entry: what happened to the target user, who did it, and in which request.
 */
@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public final class UserTrailLog {

    private final Instant createdAt;
    private final String logLevel;
    private final String targetId;
    private final String authenteeId;
    private final String authenteeProvidedId;
    private final String message;
    private final String configurationContext;
    private final String requestId;
    private final String sessionId;
    private final String clientIp;

    /**
     * These three fields may be null, since UserTrailLogger passes null when the log context lacks
     * them; these hand-written getters take the place of Lombok's and wrap the value in an
     * Optional.
     */
    public Optional<String> requestId() {
        return Optional.ofNullable(requestId);
    }

    public Optional<String> sessionId() {
        return Optional.ofNullable(sessionId);
    }

    public Optional<String> clientIp() {
        return Optional.ofNullable(clientIp);
    }
}
