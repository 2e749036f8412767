/*
 * Decides whether the current user has at least one usable mTAN phone number. The handler from the
 * configuration loads every mTAN item for the user's name. Items with no mobile number, and items
 * that are not active, are dropped, and the condition holds if anything is left. A handler error
 * is rethrown as FailureException instead of being counted as "no number".
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.MtanCredentialConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.stream.Collectors;

@LogicForConfig(MtanCredentialConditionConfig.class)
public class MtanCredentialCondition implements FlowCondition {
    private final Provider<User> user;
    private final MtanCredentialConditionConfig config;

    @Inject
    public MtanCredentialCondition(Provider<User> user, MtanCredentialConditionConfig config) {
        this.user = user;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        return !loadActiveNumbers().isEmpty();
    }

    private List<MtanItem> loadActiveNumbers() {
        // For example, given the items [no number, active], [number, inactive] and [number,
        // active], one item remains and isFulfilled returns true; with only the first two it
        // returns false.
        return loadMtanItemsForUser().stream()
                .filter(t -> t.getMobilePhoneNumber() != null)
                .filter(MtanItem::isActive)
                .collect(Collectors.toList());
    }

    private List<MtanItem> loadMtanItemsForUser() {
        try {
            // The user is taken from the provider on each call, and the name is the key passed to
            // the handler.
            return config.getMtanHandler().getMtanItemsForUser(user().getName());
        } catch (MtanHandlerException e) {
            throw new FailureException(e);
        }
    }

    private User user() {
        return user.get();
    }

    @Override
    public String displayName() {
        return "Has mTAN Number";
    }
}
