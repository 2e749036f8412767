/*
 * Applies a requested email change to the current user's context data, then records the edit in
 * the signing and helpdesk logs and publishes an email event. applyChange reads the old address
 * before it replaces the context data, so publishChangeEvent can compare the old value with the
 * new one. Both the user and the event factory come through providers that are resolved with get()
 * at each use. The method returns an empty map, so it passes no values back to the flow.
 */
package com.taldezo.iam.flow.shared.domain.model.step.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangesEventFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyEmailChangeConfig;
import com.taldezo.iam.flow.shared.domain.model.step.apply.ApplyChangeHandler;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(ApplyEmailChangeConfig.class)
public final class ApplyEmailChange implements ApplyChangeHandler<EmailChangeDescription> {

    private final Provider<User> user;
    private final ApplyEmailChangeConfig config;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;
    private final Provider<EmailAddressChangesEventFactory> eventFactory;

    @Inject
    public ApplyEmailChange(Provider<User> user, ApplyEmailChangeConfig config, SigningLogger signingLogger,
            HelpdeskLogger helpdeskLogger, Provider<EmailAddressChangesEventFactory> eventFactory) {
        this.user = user;
        this.config = config;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
        this.eventFactory = eventFactory;
    }

    @Override
    public <S extends ChangeDescriptionFlowAttribute<S>> boolean handlesChangeOfType(Class<S> type) {
        // This is true when the requested type is EmailChangeDescription or one of its supertypes;
        // for example, EmailChangeDescription.class gives true.
        return type.isAssignableFrom(EmailChangeDescription.class);
    }

    @Override
    public Map<String, Object> applyChange(EmailChangeDescription change) {
        var contextData = user.get().getContextData();
        var contextDataName = config.getContextDataName().getContextDataName();
        // This is read before setContextData replaces the data. A stored value that
        // EmailAddress::emailAddress does not accept becomes empty, so the event treats it as
        // absent.
        var oldEmail = contextData.find(contextDataName)
                .map(ContextDataItem::getValue)
                .map(Object::toString)
                .flatMap(EmailAddress::emailAddress);
        // A present address is stored under the configured name through withItem. An empty address
        // removes every item whose key equals that name.
        ContextData newContextData = change.getEmailAddress()
                .map(email -> contextData.withItem(new ContextDataItemImpl(contextDataName, email.value())))
                .orElseGet(() -> contextData.filter(d -> !d.getKey().equals(contextDataName)));
        user.get().setContextData(newContextData);

        signingLogger.log("User " + LogUtil.quote(user.get().getName()) + " edited the email field "
                + LogUtil.quote(contextDataName));
        helpdeskLogger.log(user.get().getId(), "Edited the email field: " + LogUtil.quote(contextDataName));

        // The old address, captured earlier, is passed in because the user's context data already
        // holds the new value here.
        publishChangeEvent(oldEmail, change);
        return Collections.emptyMap();
    }

    private void publishChangeEvent(Optional<EmailAddress> oldEmail, EmailChangeDescription change) {
        var newEmail = change.getEmailAddress();
        // Both present publishes a changed event, only new publishes an added event, only old
        // publishes a deleted event, and neither publishes nothing.
        if (oldEmail.isPresent() && newEmail.isPresent()) {
            eventFactory.get().publishEmailAddressChangedEvent(user.get().getId(), oldEmail.get(), newEmail.get());
        } else if (newEmail.isPresent()) {
            eventFactory.get().publishEmailAddressAddedEvent(user.get().getId(), newEmail.get());
        } else if (oldEmail.isPresent()) {
            eventFactory.get().publishEmailAddressDeletedEvent(user.get().getId(), oldEmail.get());
        }
    }
}
