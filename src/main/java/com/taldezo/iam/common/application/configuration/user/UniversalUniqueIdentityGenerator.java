/*
 * Supplies a random UUID string as each new user identity, without consulting the user store or
 * the user's attributes.
 */
package com.taldezo.iam.common.application.configuration.user;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Map;
import java.util.UUID;

/**
 * An implementation of {@link UserIdentityGenerator} that creates UUIDs for new users.
 */
@Plugin(
        displayName = "Universally Unique Identity (UUID) Generator",
        description = "Generates random UUIDs as user identities."
)
@Builder
@NoArgsConstructor
public class UniversalUniqueIdentityGenerator implements UserIdentityGenerator {

    /**
     * Both parameters are ignored; uniqueness rests on the randomness of the UUID rather than on a
     * store lookup.
     */
    @Override
    public String generateIdentity(UserStore userStore, Map<String, Object> attributes) {
        // Returns a random (version 4) UUID in its standard 36-character text form of hex groups
        // 8-4-4-4-12.
        return UUID.randomUUID().toString();
    }
}
