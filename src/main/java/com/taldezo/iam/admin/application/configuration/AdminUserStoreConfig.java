package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Optional;

/**
 * Carries the user stores the admin application uses: one for counting, one for role-specific
 * access, plus an optional detail loader for user lists and an optional identity-changing store.
 * The builder and constructor do no validation.
 */
@Getter
@Builder
@AllArgsConstructor
public class AdminUserStoreConfig {
    private UserStore countingUserStore;
    private UserStore roleSpecificUserStore;
    private Optional<UserStore> userListDetailLoader;
    private Optional<IdentityChangingUserStore> identityChangingUserStore;
}
