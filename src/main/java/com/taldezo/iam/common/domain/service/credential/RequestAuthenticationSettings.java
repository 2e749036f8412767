package com.taldezo.iam.common.domain.service.credential;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Settings for {@link RequestAuthenticationServiceImpl}.
 */
public record RequestAuthenticationSettings(
        Optional<UserStore> userStore,
        Set<Role> staticRoles,
        Set<String> rolesBlocklist,
        OptionalInt maxFailedAttempts) {}
