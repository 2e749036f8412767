/*
 * Decides whether the current user may activate a Cronto device by asking CrontoHandler, picking
 * the registration context from the flow's tags. If a strong authentication tag name is configured
 * and that tag is present on the current flow, the check runs as MIGRATION; otherwise it runs as
 * INITIAL_REGISTRATION. The user and the tags are read from providers on each call.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.api.domain.model.tag.CurrentFlowTags;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoActivationPossibleConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(CrontoActivationPossibleConditionConfig.class)
public class CrontoActivationPossibleCondition implements FlowCondition {

    private final Provider<User> user;
    private final Provider<CurrentFlowTags> currentTags;
    private final CrontoHandler crontoHandler;
    /**
     * When empty, the tag check is skipped and every check uses INITIAL_REGISTRATION.
     */
    private final Optional<TagName> strongAuthTagName;

    @Inject
    public CrontoActivationPossibleCondition(Provider<User> user, Provider<CurrentFlowTags> currentTags, CrontoHandler crontoHandler,
                                             Optional<TagName> strongAuthTagName) {
        this.user = user;
        this.currentTags = currentTags;
        this.crontoHandler = crontoHandler;
        this.strongAuthTagName = strongAuthTagName;
    }

    @Override
    public boolean isFulfilled() {
        // With a tag name configured and set on the flow, the context is MIGRATION. If the tag is
        // missing or no name is configured, it is INITIAL_REGISTRATION.
        CrontoHandler.CrontoSelfRegistrationContext context = isUserStronglyAuthenticated() ?
                CrontoHandler.CrontoSelfRegistrationContext.MIGRATION :
                CrontoHandler.CrontoSelfRegistrationContext.INITIAL_REGISTRATION;

        return crontoHandler.canActivateDevice(user().getId(), context);
    }

    private boolean isUserStronglyAuthenticated() {
        // Returning early means the current tags are not fetched at all when no tag name is
        // configured.
        if (strongAuthTagName.isEmpty()) {
            return false;
        }
        return currentTags.get().checkTagPresent(strongAuthTagName.get());
    }

    @Override
    public String displayName() {
        return "Cronto Activation Possible";
    }

    private User user() {
        return user.get();
    }
}
