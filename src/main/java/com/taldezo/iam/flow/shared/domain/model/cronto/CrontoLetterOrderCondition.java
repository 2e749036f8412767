/*
 * Decides whether the current user may order a new Cronto activation letter. The check runs
 * through three stages: whether the user has an account, whether a letter exists, and whether the
 * newest letter is older than a configured interval. Each stage either ends the check or passes to
 * the next. Any false answer is logged at debug level with its reason.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoLetterOrderConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.Value;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

@LogicForConfig(CrontoLetterOrderConditionConfig.class)
public final class CrontoLetterOrderCondition implements FlowCondition {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoLetterOrderCondition.class);

    private final Provider<PrincipalInfo> user;
    private final CrontoHandler crontoHandler;
    private final CrontoLetterOrderSettings settings;

    @Inject
    public CrontoLetterOrderCondition(
        Provider<PrincipalInfo> user,
        CrontoHandler crontoHandler,
        CrontoLetterOrderSettings settings) {
        this.user = user;
        this.crontoHandler = crontoHandler;
        this.settings = settings;
    }

    @Override
    public boolean isFulfilled() {
        UserId userId = userId();
        // Without an account the order is allowed only if the settings require neither an account
        // nor a letter.
        if (crontoHandler.getAccountForUser(userId).isEmpty()) {
            return logIfFalse(!settings.isCrontoAccountRequired()
                    && !settings.isCrontoLetterRequired(),
                "user has no Cronto account");
        }
        // Only the first letter returned is examined; the order step deletes all letters before
        // creating one, which normally leaves a single letter.
        Optional<CrontoLetterToken> existingLetter = crontoHandler.getAllLettersForUser(userId).stream().findFirst();
        if (existingLetter.isEmpty()) {
            // An account with no letter passes unless a letter is required.
            return logIfFalse(!settings.isCrontoLetterRequired(),
                "user has no Cronto letter");
        }
        Instant lastOrder = existingLetter.get().getGenerationDate().toInstant();
        // Allowed once generation time plus the interval lies strictly before now; for example, a
        // letter generated at 10:00 with a 24-hour interval is refused at 09:00 the next day and
        // allowed after 10:00.
        return logIfFalse(lastOrder
                .plus(settings.getMinimalLetterOrderInterval()).isBefore(Instant.now()),
            "last letter order is too recent");
    }

    /**
     * Returns result unchanged and logs only when it is false; the user id is resolved again for
     * the message.
     */
    private boolean logIfFalse(boolean result, String reason) {
        if (!result) {
            LOG.debug("User " + LogUtil.quote(userId())
                + " is not allowed to order a Cronto activation letter because " + reason + ".");
        }
        return result;
    }

    private UserId userId() {
        return user.get().getKnownIdentity().orElseThrow().id();
    }

    @Override
    public String displayName() {
        return "Can Order Cronto Letter";
    }

    /**
     * Built by Lombok's builder; all three values come from configuration and are read only by
     * isFulfilled.
     */
    @Value
    @Builder
    public static class CrontoLetterOrderSettings {
        boolean crontoAccountRequired;
        boolean crontoLetterRequired;
        Duration minimalLetterOrderInterval;
    }
}
