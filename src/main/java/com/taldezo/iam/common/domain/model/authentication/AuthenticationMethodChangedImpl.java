/*
 * Event recording that a user's authentication method changed, carrying the user id plus the new
 * (active) and former (previous) method, each optional. Lombok generates fluent accessors such as
 * userId() and activeAuthenticationMethod(). The creation data stays private, and the event
 * interface methods forward its id, timestamp, source and metadata. Construction rejects null
 * arguments and requires at least one of the two methods to be present.
 */
package com.taldezo.iam.common.domain.model.authentication;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationMethodChanged;
import com.taldezo.iam.common.domain.model.event.CommonEventTypes;

import java.time.Instant;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public final class AuthenticationMethodChangedImpl implements AuthenticationMethodChanged {

    @NonNull
    private final UserId userId;

    @NonNull
    private final Optional<AuthenticationMethod> activeAuthenticationMethod;

    @NonNull
    private final Optional<AuthenticationMethod> previousAuthenticationMethod;

    /**
     * The getter is private so the raw creation data stays out of the public API; its parts are
     * exposed one by one below.
     */
    @NonNull
    @Getter(AccessLevel.PRIVATE)
    private final EventCreationData eventCreationData;

    public AuthenticationMethodChangedImpl(
            @NonNull final UserId userId,
            @NonNull final Optional<AuthenticationMethod> activeAuthenticationMethod,
            @NonNull final Optional<AuthenticationMethod> previousAuthenticationMethod,
            @NonNull EventCreationData eventCreationData) {
        // Active present with previous empty passes, and so does the reverse or both present; only
        // both empty fails this check.
        FailureException.checkTrue(
                activeAuthenticationMethod.isPresent() || previousAuthenticationMethod.isPresent(),
                "event must either have an active and/or previous authentication method");
        this.userId = userId;
        this.activeAuthenticationMethod = activeAuthenticationMethod;
        this.previousAuthenticationMethod = previousAuthenticationMethod;
        this.eventCreationData = eventCreationData;
    }

    @Override
    public EventId id() {
        return eventCreationData.id();
    }

    @Override
    public Instant createdAt() {
        return eventCreationData.createdAt();
    }

    @Override
    public EventSource source() {
        return eventCreationData.source();
    }

    @Override
    public EventMetadata metadata() {
        return eventCreationData.metadata();
    }

    @Override
    public String displayName() {
        // Fixed human-readable label, independent of which methods are set.
        return "Authentication Method Changed";
    }

    @Override
    public EventType type() {
        // Event kind taken from the shared CommonEventTypes constants.
        return CommonEventTypes.AUTHENTICATION_METHOD_CHANGED;
    }
}
