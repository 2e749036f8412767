/*
 * Presents a PersistentUser as a ManagedUser, and every accessor reads or writes through to that
 * wrapped user. Lombok's @Value makes the single field private and final and generates the
 * constructor, equals and hashCode.
 */
package com.taldezo.iam.admin.domain.model.user;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.api.domain.model.user.ManagedUser;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.AdaptTo;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.elog.api.ELogger;

import lombok.Value;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

@Value
public class ManagedUserImpl implements ManagedUser {

    PersistentUser user;

    @Override
    public UserId getId() {
        // The user's name doubles as its UserId.
        return UserId.userId(user.getName());
    }

    public String getName() {
        return user.getName();
    }

    public boolean hasName() {
        // Returns true unconditionally, because the name is always taken from the wrapped user.
        return true;
    }

    @Override
    public AuthenticationMethods getAuthenticationMethods() {
        // Builds a new wrapper on each call, all sharing this user, so changes made through any of
        // them land on the user directly.
        return new AuthenticationMethodsImpl(user);
    }

    @Override
    public ContextData getContextData() {
        return new ContextDataImpl(user.getContextData());
    }

    public void setContextData(ContextData newContextData) {
        user.putAllContextData(newContextData.asKeyValueMap());
    }

    /**
     * Roles assigned to the user
     * @return assigned roles
     */
    public Set<Role> getRoles() {
        return user.getRoles();
    }

    @AdaptTo
    public PersistentUser toUser() {
        return user;
    }

    /**
     * Builds a fallback for a missing user, suited to Optional.or. The info log is written only
     * when the supplier is invoked, and the supplier then yields an empty Optional.
     */
    public static Supplier<Optional<ManagedUser>> userNotFound(UserId userId, ELogger logger) {
        return () -> {
            logger.info(String.format("User with ID '%s' does not exist", userId));
            return Optional.empty();
        };
    }
}
