/*
 * Returns the name of the current user. The user is looked up through its provider on every call,
 * so the value reflects the user at call time and nothing is kept in this object.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.UserPrincipalNameProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

@LogicForConfig(UserPrincipalNameProviderConfig.class)
public class UserPrincipalNameProvider implements ValueProvider<String> {

    @NonNull
    private final Provider<User> user;

    @Inject
    public UserPrincipalNameProvider(
            @NonNull final Provider<User> user
    ) {
        this.user = user;
    }

    @Override
    public String getValue() {
        return user.get().getName();
    }
}
