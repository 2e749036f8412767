/*
 * Holds when the configured mTAN handler reports isIakAvailable for the id of the current
 * principal's known identity. The injected constructor marks both arguments @NonNull, so Lombok
 * adds null checks that throw NullPointerException, and the builder passes its values to this same
 * constructor.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.MtanHasActivationLetterConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.NonNull;

@LogicForConfig(MtanHasActivationLetterConditionConfig.class)
@Builder
public class MtanHasActivationLetterCondition implements FlowCondition {
    @NonNull
    private final Provider<PrincipalInfo> user;
    @NonNull
    private final MtanHasActivationLetterConditionConfig config;

    @Inject
    public MtanHasActivationLetterCondition(@NonNull Provider<PrincipalInfo> user,
            @NonNull MtanHasActivationLetterConditionConfig config) {
        this.user = user;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        String username = username();
        try {
            return config.getMtanHandler().isIakAvailable(username);
        } catch (MtanHandlerException e) {
            // The message names the user so that a failure can be traced back to them, and the
            // handler exception is kept as the cause.
            throw new FailureException(String.format(
                    "An exception occurred while determining if user '%s' has an mTan activation letter", username), e);
        }
    }

    private String username() {
        // orElseThrow throws NoSuchElementException when no identity is known, so this condition
        // may only be evaluated for a principal that is already identified. The identity id's
        // value serves as the username.
        return this.user.get().getKnownIdentity().orElseThrow().id().getValue();
    }

    @Override
    public String displayName() {
        return "Has mTAN Activation Letter";
    }
}
