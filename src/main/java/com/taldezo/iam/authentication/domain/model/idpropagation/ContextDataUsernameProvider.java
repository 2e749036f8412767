/*
 * Supplies a username from a context-data property of the current user, with the property name
 * taken from the config. provideUsername first checks that the requested identity belongs to the
 * current user's principal. It then returns the property value as a string. If the property is
 * missing, it throws when the config marks the property as mandatory and otherwise returns empty.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.ContextDataUsernameProviderConfig;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Objects;
import java.util.Optional;

@LogicForConfig(ContextDataUsernameProviderConfig.class)
public class ContextDataUsernameProvider implements UsernameProvider {

    private final ContextDataUsernameProviderConfig config;
    /**
     * A Provider, so the current User is looked up on each call instead of being fixed at
     * construction.
     */
    private final Provider<User> user;

    @Inject
    public ContextDataUsernameProvider(ContextDataUsernameProviderConfig config, Provider<User> user) {
        this.config = config;
        this.user = user;
    }

    @Override
    public Optional<String> provideUsername(UserIdentity userId) {
        // the given user ID must belong to the current user
        if (!userId.id().hasValue(user().getName())) {
            throw new FailureException("Expected principal for user ID " + userId + " but found " + user().getName());
        }

        Optional<String> data = contextDataValue();
        if (data.isPresent()) {
            return data;
        }
        if (config.isMandatory()) {
            throw new FailureException("Required context-data field '" + config.getPropertyName() + "' is empty");
        }
        return Optional.empty();
    }

    private Optional<String> contextDataValue() {
        // The item's value is turned into text with toString, so a non-string value still gives a
        // username.
        return user().getContextData().find(config.getPropertyName()).map(ContextDataItem::getValue).map(Objects::toString);
    }

    private User user() {
        return user.get();
    }
}
