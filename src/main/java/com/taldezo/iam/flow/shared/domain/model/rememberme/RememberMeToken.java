/*
 * Entity for one persisted Remember-Me token of a user. It keeps only the hash of the secret, when
 * and from where the token was first and last used, and a time source for the current instant.
 * renewSecret rotates the secret and records the latest use. isExpired checks the current instant
 * against an absolute lifetime counted from first use and an optional idle lifetime counted from
 * the latest use. Equality is by token id alone, so two states of the same token compare equal.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.TimeProvider;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Accessors(fluent = true)
public final class RememberMeToken implements Entity<RememberMeToken> {

    @NonNull
    @EqualsAndHashCode.Include
    private final RememberMeTokenId id;

    @NonNull
    @Getter
    private final UserId iamUserId;

    /**
     * This field is not final because renewSecret replaces it, as it also does lastUsedAt and
     * latestRequest.
     */
    @NonNull
    @Getter
    private RememberMeSecretHash secretHash;

    @NonNull
    @Getter
    private final Instant firstUsedAt;

    @Getter
    private Optional<Instant> lastUsedAt;

    @NonNull
    @Getter
    private final RememberMeRequestMetadata firstRequest;

    @NonNull
    @Getter
    private Optional<RememberMeRequestMetadata> latestRequest;

    @NonNull
    private final TimeProvider time;

    @Builder
    private RememberMeToken(@NonNull final RememberMeTokenId id,
                            @NonNull final UserId iamUserId,
                            @NonNull final RememberMeSecretHash secretHash,
                            @NonNull final Instant firstUsedAt,
                            @Nullable final Instant lastUsedAt,
                            @NonNull final RememberMeRequestMetadata firstRequest,
                            @Nullable final RememberMeRequestMetadata latestRequest,
                            @NonNull final TimeProvider time) {
        this.id = id;
        this.iamUserId = iamUserId;
        this.secretHash = secretHash;
        this.firstRequest = firstRequest;
        this.firstUsedAt = firstUsedAt;
        this.lastUsedAt = Optional.ofNullable(lastUsedAt);
        this.latestRequest = Optional.ofNullable(latestRequest);
        this.time = time;
    }

    public RememberMeSecret renewSecret(final RememberMeRequestMetadata request) {
        // The entity keeps only the hash, so the returned plaintext secret cannot be recovered
        // from the token afterwards.
        final RememberMeSecret newSecret = RememberMeSecret.randomRememberMeSecret();
        secretHash = newSecret.hash();
        lastUsedAt = Optional.of(time.getCurrentInstant());
        latestRequest = Optional.of(request);
        return newSecret;
    }

    public boolean isExpired(final RememberMeTokenLifetime tokenLifetime) {
        return isLifetimeExceeded(tokenLifetime.lifetime()) || isIdleLifetimeExceeded(tokenLifetime.idleLifetime());
    }

    private boolean isLifetimeExceeded(final Duration lifetime) {
        // isAfter is strict, so at exactly firstUsedAt plus the lifetime the token still counts as
        // valid.
        return time.getCurrentInstant()
                   .isAfter(firstUsedAt().plus(lifetime));
    }

    /**
     * Checks whether the token has been idle for longer than the configured idle lifetime.
     *
     * @param idleLifetime configured idle timeout resp. maximum time span between use of the token
     * @return whether the idle lifetime is exceeded; false if no idle lifetime is configured
     */
    private boolean isIdleLifetimeExceeded(final Optional<Duration> idleLifetime) {
        // Before any renewal lastUsedAt is empty, so idle time runs from firstUsedAt; with a 7-day
        // idle lifetime and no use since creation, the token expires just after day 7.
        return idleLifetime.map(t -> time.getCurrentInstant()
                                         .isAfter(lastUsedAt().orElse(firstUsedAt()).plus(t)))
                           .orElse(false);
    }

    @Override
    public RememberMeTokenId getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("RememberMeToken[user='%s', id='%s', hash='%s']", iamUserId, getId(), secretHash);
    }

}
