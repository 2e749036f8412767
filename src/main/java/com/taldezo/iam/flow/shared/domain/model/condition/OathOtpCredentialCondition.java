/*
 * Holds when the current user's OATH OTP credential has current data. The credential is loaded
 * through the credential persister in the configured OATH OTP settings, with the user's name as
 * the key, and a persistence failure is raised as StoreFailureException.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.OathOtpCredentialConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(OathOtpCredentialConditionConfig.class)
public class OathOtpCredentialCondition implements FlowCondition {

    private final Provider<User> user;
    private final OathOtpCredentialConditionConfig config;

    @Inject
    public OathOtpCredentialCondition(Provider<User> user, OathOtpCredentialConditionConfig config) {
        this.user = user;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        // Only hasCurrentData decides the result, and the credential's active state is not checked
        // here.
        return loadOathOtpCredential().hasCurrentData();
    }

    private CredentialBean loadOathOtpCredential() {
        try {
            // The persister is reached through the OATH OTP settings object, and the user is taken
            // from the provider at the moment of the lookup.
            return config.getOathOtpSettings().getCredentialPersister().getPersistentCredentialByUsername(user().getName());
        } catch (PersisterException e) {
            // Wrapping the checked exception keeps isFulfilled free of a throws clause and stops a
            // store failure from being read as false.
            throw new StoreFailureException(e);
        }
    }

    private User user() {
        return user.get();
    }

    @Override
    public String displayName() {
        return "Has OATH OTP Device";
    }
}
