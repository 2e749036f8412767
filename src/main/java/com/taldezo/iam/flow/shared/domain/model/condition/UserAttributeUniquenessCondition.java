/*
 * Holds when no other user has the same value for a configured user attribute. The attribute's
 * context-data name is read from the configuration once, in the constructor. The value comes from
 * the injected value provider and the current user's id from the user provider, both read when the
 * check runs. The uniqueness service receives the current user's id as well, and the result is
 * logged at debug level on both branches.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.UserAttributeUniquenessConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * {@link FlowCondition} whose fulfillment depends on whether a user attribute is unique among
 * all other users.
 */
@LogicForConfig(UserAttributeUniquenessConditionConfig.class)
public class UserAttributeUniquenessCondition implements FlowCondition {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserAttributeUniquenessCondition.class);

    private final StringValueUniquenessService uniquenessService;
    private final String userAttributeName;
    private final ValueProvider<String> attributeValueProvider;
    private final Provider<User> user;

    @Inject
    public UserAttributeUniquenessCondition(UserAttributeUniquenessConditionConfig config,
                                            ValueProvider<String> attributeValue,
                                            StringValueUniquenessService uniquenessService,
                                            Provider<User> user) {
        this.uniquenessService = uniquenessService;
        this.user = user;
        // The configuration is read only here, and this field supplies the attribute name for
        // every later evaluation and for the display name.
        this.userAttributeName = config.getUserAttribute().getContextDataName();
        this.attributeValueProvider = attributeValue;
    }

    @Override
    public boolean isFulfilled() {
        String attributeValue = attributeValueProvider.getValue();
        // The id is read from the provider on each evaluation, so it matches the user current at
        // that time.
        String currentUserId = user.get().getId().getValue();

        // The current user's id is passed as an Optional so that the service can tell that user
        // apart from the others. The debug messages read a true result as "no other user with a
        // different ID holds this value" and false as "at least one does".
        if (uniquenessService.attributeOfUserIsUnique(userAttributeName, attributeValue, Optional.of(currentUserId))) {
            LOG.debug(String.format("Condition is fulfilled. No user exists with value \"%s\" for field \"%s\" and user ID different from  \"%s\".",
                    attributeValue, userAttributeName, currentUserId));
            return true;
        } else {
            LOG.debug(String.format("Condition is not fulfilled. At least one user exists with value \"%s\" for field \"%s\" and user ID different from \"%s\".",
                    attributeValue, userAttributeName, currentUserId));
            return false;
        }
    }

    @Override
    public String displayName() {
        // The display name carries the quoted attribute name so that conditions on different
        // attributes can be told apart.
        return "Context-Data " + LogUtil.quote(userAttributeName) + " Uniqueness";
    }
}
