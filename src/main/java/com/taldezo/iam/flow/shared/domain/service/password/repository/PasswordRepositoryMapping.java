/*
 * Ties one flow condition to one configured password repository and hands that repository out only
 * while the condition holds.
 */
package com.taldezo.iam.flow.shared.domain.service.password.repository;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.password.repository.PasswordRepositoryMappingConfig;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.NonNull;

@LogicForConfig(PasswordRepositoryMappingConfig.class)
public class PasswordRepositoryMapping {

    private final FlowCondition condition;
    private final UserPasswordRepository configuredPasswordRepository;

    @Inject
    public PasswordRepositoryMapping(@NonNull final FlowCondition condition,
                                        @NonNull final UserPasswordRepository configuredPasswordRepository) {
        this.condition = condition;
        this.configuredPasswordRepository = configuredPasswordRepository;
    }

    public Optional<UserPasswordRepository> passwordRepositoryFor() {
        // The condition is evaluated on every call, so the same mapping can yield its repository
        // on one call and empty on the next.
        if (condition.isFulfilled()) {
            return Optional.of(configuredPasswordRepository);
        }
        return Optional.empty();
    }

}
