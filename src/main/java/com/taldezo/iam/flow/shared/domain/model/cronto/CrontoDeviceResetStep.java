/*
 * Resets the current user's Cronto registration during a flow: it finds the user's Cronto account
 * and, if one exists, deletes either the whole account or only its devices, depending on the
 * injected settings. A user without an account still gets a successful result. Persistence
 * failures are rethrown as a FailureException naming the user.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoDeviceResetStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Value;

import java.util.Optional;

@LogicForConfig(CrontoDeviceResetStepConfig.class)
public final class CrontoDeviceResetStep implements FlowStep {

    /**
     * Dependencies are held as providers and resolved with get() on each use, not once at
     * construction.
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<CrontoHandler> crontoHandler;
    private final Provider<CrontoDeviceResetSettings> settings;

    @Inject
    public CrontoDeviceResetStep(
        Provider<PrincipalInfo> user,
        Provider<CrontoHandler> crontoHandler,
        Provider<CrontoDeviceResetSettings> settings) {
        this.user = user;
        this.crontoHandler = crontoHandler;
        this.settings = settings;
    }

    @Override
    public StepResult initialize() {

        // Requires a known identity on the principal; orElseThrow fails before any Cronto call if
        // there is none.
        UserId userId = user.get().getKnownIdentity().orElseThrow().id();
        try {
            Optional<? extends CrontoAccountToken> account = crontoHandler.get().getAccountForUser(userId);
            if (account.isPresent()) {
                // With removeAccount true the account token itself is deleted; with false only the
                // devices go and the account remains for reuse.
                if (settings.get().isRemoveAccount()) {
                    // Remove the whole account.
                    crontoHandler.get().deleteAccount(account.get());
                } else {
                    // Only remove the devices, keep the account.
                    crontoHandler.get().deleteAllDevices(userId);
                }
            }
            // Reached both after a deletion and when the user had no account, so the step succeeds
            // either way.
            return stepResultFactory().success().build();
        } catch (PersisterException e) {
            // Wraps the checked persistence error so the user id shows up in the failure message.
            throw new FailureException("Exception while resetting Cronto devices for " + userId, e);
        }
    }

    @Value
    public static class CrontoDeviceResetSettings {
        boolean removeAccount;
    }

    @Override
    public String getDescription() {
        return "Cronto Device Reset Step";
    }
}
