/*
 * Orders a fresh Cronto activation letter for the current user. It writes a signing log entry and
 * creates a Cronto account if the user has none. It then replaces any existing letters with one
 * new activation letter and requests that it be printed. A helpdesk log entry and a letter-ordered
 * event follow. Persistence errors become a FailureException naming the user.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoEventFactory;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoLetterOrderStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(CrontoLetterOrderStepConfig.class)
public final class CrontoLetterOrderStep implements FlowStep {

    private final Provider<PrincipalInfo> user;
    private final Provider<CrontoEventFactory> eventFactory;
    private final CrontoHandler crontoHandler;
    private final HelpdeskLogger helpdeskLogger;
    private final SigningLogger signingLogger;

    @Inject
    public CrontoLetterOrderStep(
        Provider<PrincipalInfo> user,
        Provider<CrontoEventFactory> eventFactory,
        CrontoHandler crontoHandler,
        HelpdeskLogger helpdeskLogger,
        SigningLogger signingLogger) {
        this.user = user;
        this.eventFactory = eventFactory;
        this.crontoHandler = crontoHandler;
        this.helpdeskLogger = helpdeskLogger;
        this.signingLogger = signingLogger;
    }

    @Override
    public StepResult initialize() {
        UserId userId = user.get().getKnownIdentity().orElseThrow().id();
        // Logged before the try block, so the entry is written even if the order later fails.
        signingLogger.log("Ordering new cronto activation letter for user " + LogUtil.quote(userId) + ".");

        try {
            if (crontoHandler.getAccountForUser(userId).isEmpty()) {
                // The letter is tied to an account, so one is created first for users who lack it.
                crontoHandler.createNewAccountForUser(userId);
            }

            // delete any existing letters and create a new one
            crontoHandler.deleteAllLetters(userId);
            CrontoLetterToken letter = crontoHandler.createActivationLetter(userId);

            // Printing is requested only after the letter exists in storage.
            crontoHandler.orderLetterPrinting(letter, userId);

            // Helpdesk log and event come last, so they are only emitted when every persistence
            // call above succeeded.
            helpdeskLogger.log(userId, "User ordered new cronto activation letter.");
            eventFactory.get().publishCrontoLetterOrderedEvent(userId);

            return stepResultFactory().success().build();
        } catch (PersisterException e) {
            throw new FailureException("Exception while ordering Cronto letter for " + userId, e);
        }
    }

    @Override
    public String getDescription() {
        return "Cronto Letter Order Step";
    }
}
