/*
 * Decides whether the current user has an email OTP credential that can be used, by loading it
 * through the configured credential persister with the user's name as the key. The credential must
 * be both active and holding current data. The user comes from the provider each time the check
 * runs, and a persistence failure is raised as a StoreFailureException rather than returned as
 * false.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.EmailOtpCredentialConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(EmailOtpCredentialConditionConfig.class)
public class EmailOtpCrendentialCondition implements FlowCondition {

    private final Provider<User> user;
    private final EmailOtpCredentialConditionConfig config;

    @Inject
    public EmailOtpCrendentialCondition(Provider<User> user, EmailOtpCredentialConditionConfig config) {
        this.user = user;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        CredentialBean emailCredential = loadEmailCredential();
        // Both checks must pass, so an active credential with no current data still gives false.
        return emailCredential.isActive() && emailCredential.hasCurrentData();
    }

    private CredentialBean loadEmailCredential() {
        try {
            // The user's name is the only lookup key, and the user is fetched from the provider
            // when this call is made.
            return config.getCredentialPersister().getPersistentCredentialByUsername(user().getName());
        } catch (PersisterException e) {
            // The checked PersisterException is wrapped so that isFulfilled needs no throws clause
            // and a store failure is not read as "no credential".
            throw new StoreFailureException(e);
        }
    }

    private User user() {
        return user.get();
    }

    @Override
    public String displayName() {
        return "Has Email";
    }
}
