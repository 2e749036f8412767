/*
 * Applies a confirmed user data edit from a flow to the current user. It folds the requested
 * additions and removals into the user's context data, stores the result, writes signing and
 * helpdesk log entries, and publishes an event that carries both the old and the new context data.
 * The flow framework picks this handler through handlesChangeOfType and then calls applyChange
 * with the change description. The user and the event factory are injected as providers and
 * fetched at each use rather than at construction.
 */
package com.taldezo.iam.selfservice.domain.service.data;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.step.apply.ApplyChangeHandler;
import com.taldezo.iam.flow.shared.domain.model.step.data.UserDataEditChangeDescription;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.selfservice.application.configuration.step.apply.ApplyUserDataEditChangeConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;

/**
 * Stores the user data that the User Data Edit Step kept in the flow in the user's context data, and publishes a
 * context data change event.
 */
@LogicForConfig(ApplyUserDataEditChangeConfig.class)
public final class ApplyUserDataEditChange implements ApplyChangeHandler<UserDataEditChangeDescription> {

    private final Provider<User> user;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;
    private final Provider<ContextDataChangeEventFactory> eventFactory;

    @Inject
    public ApplyUserDataEditChange(Provider<User> user, SigningLogger signingLogger, HelpdeskLogger helpdeskLogger,
            Provider<ContextDataChangeEventFactory> eventFactory) {
        this.user = user;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
        this.eventFactory = eventFactory;
    }

    @Override
    public <S extends ChangeDescriptionFlowAttribute<S>> boolean handlesChangeOfType(Class<S> type) {
        // True when the asked type is UserDataEditChangeDescription or one of its supertypes, so a
        // query with a broader change type also selects this handler.
        return type.isAssignableFrom(UserDataEditChangeDescription.class);
    }

    @Override
    public Map<String, Object> applyChange(UserDataEditChangeDescription change) {
        // before keeps the reference read here for the change event, while each withItem and
        // withoutItem result is reassigned to after.
        ContextData before = user.get().getContextData();
        ContextData after = before;
        for (Map.Entry<String, Object> item : change.getChanges().entrySet()) {
            after = after.withItem(new ContextDataItemImpl<>(item.getKey(), item.getValue()));
        }
        // Removals run after all additions, so a key that is in both the changes and the removals
        // ends up without that item.
        for (String removal : change.getRemovals()) {
            after = after.withoutItem(removal);
        }
        // The combined context data is written back before any logging or event, so both describe
        // a change that has already been stored.
        user.get().setContextData(after);

        // Logs the joined change keys and the joined removals, each quoted; for example, an edit
        // of email and phone with no removals gives the quoted fields "email, phone" and an empty
        // quoted removal list.
        signingLogger.log("User " + LogUtil.quote(user.get().getName()) + " edited the user data fields "
                + LogUtil.quote(String.join(", ", change.getChanges().keySet())) + " and removed " + LogUtil.quote(String.join(", ", change.getRemovals())));
        helpdeskLogger.log(user.get().getId(), "Edited user data");
        eventFactory.get().publishContextDataChanged(user.get().getId(), before, after);
        // An edit produces no response data for the flow.
        return Collections.emptyMap();
    }
}
