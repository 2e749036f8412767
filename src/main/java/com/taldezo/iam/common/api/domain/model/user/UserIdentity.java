/*
 * Bundles a user's id, the username as provided, and an optional representer in one immutable
 * record. The public constructors default the representer to empty. The Lombok builder, named
 * internalBuilder, goes through a private constructor that maps a null representer to empty.
 * withRepresenter returns a copy, and record equality compares all three parts, whereas hasSameId
 * compares only ids.
 */
package com.taldezo.iam.common.api.domain.model.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Encapsulates all relevant user-identifying values.
 */
public record UserIdentity(@NonNull UserId id,
                           @NonNull ProvidedUsername providedUsername,
                           @NonNull Optional<RepresenterId> representerId) {

    public UserIdentity(@NonNull UserId id, @NonNull ProvidedUsername providedUsername) {
        this(id, providedUsername, Optional.empty());
    }

    public UserIdentity(@NonNull UserId id, @NonNull String providedUsername) {
        // Goes through providedUsernameOf, so a blank string fails there before the record is
        // built.
        this(id, ProvidedUsername.providedUsernameOf(providedUsername), Optional.empty());
    }

    @Builder(builderMethodName = "internalBuilder")
    private UserIdentity(@NonNull UserId id, @NonNull ProvidedUsername providedUsername, RepresenterId representerId) {
        this(id, providedUsername, Optional.ofNullable(representerId));
    }

    /**
     * Compares just the IDs, not the potentially different provided username.
     */
    public boolean hasSameId(UserIdentity other) {
        return Objects.equals(this.id, other.id);
    }

    public UserIdentity withRepresenter(@NonNull RepresenterId representer) {
        return new UserIdentity(id, providedUsername, Optional.of(representer));
    }

    public String toLogString() {
        // Both branches close the bracket, giving for example UserIdentity[id=a,
        // providedUsername=b] when no representer is set.
        return "UserIdentity[id=" + id.getValue() +
                ", providedUsername=" + providedUsername.getValue() +
                representerId.map(r -> ", representerId=" + r.value() + "]").orElse("]");
    }

}
