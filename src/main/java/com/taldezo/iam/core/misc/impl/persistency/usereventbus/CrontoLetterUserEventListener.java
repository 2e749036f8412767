/*
 * Orders a Cronto activation letter for each newly inserted user when a user-insert event reaches
 * this listener and the inherited condition accepts it. The listener asks the Cronto handler for a
 * letter for the user's name, then orders that letter printed under a fixed listener identity, and
 * finally records the order in the user trail. Failures while creating or ordering the letter are
 * logged and swallowed, so insert handling carries on.
 */
package com.taldezo.iam.core.misc.impl.persistency.usereventbus;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.ConditionalUserChangeEventListener;
import com.taldezo.iam.core.misc.persistency.usereventbus.conditions.EventListenerCondition;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Objects;

@Plugin(description = "Listens to 'after insert user events'. When notified"
                + " that a new user has been inserted in the persistency layer, a Cronto activation letter is ordered.")
@NoArgsConstructor
public class CrontoLetterUserEventListener extends ConditionalUserChangeEventListener {
    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoLetterUserEventListener.class);

    /**
     * Identity passed as the ordering admin to orderLetterPrinting and named in the user-trail
     * entry, so printed letters can be traced back to this listener.
     */
    static final UserId LISTENER_ADMIN_USER = UserId.userId("CrontoLetterInsertListener");

    @PluginProperty(description = "Plugin to manage a user's Cronto tokens.",
        optional = false,
        globalPluginReference = "globalCrontoSettings")
    private CrontoHandler crontoHandler;

    /**
     * Lombok builder over this constructor. With the no-args constructor crontoHandler stays null
     * unless assigned elsewhere; a null handler then fails inside the try and is only logged.
     */
    @Builder
    public CrontoLetterUserEventListener(EventListenerCondition eventListenerCondition, CrontoHandler crontoHandler) {
        super(eventListenerCondition);
        this.crontoHandler = crontoHandler;
    }

    @Subscribe
    public void insertUserEvent(AfterInsertUserEvent event) {

        // Events the inherited condition rejects are ignored before any check or call.
        if (!isConditionFulfilled(event)) {
            return;
        }

        // These checks sit outside the try, so a missing user or name throws out of the handler
        // instead of being logged as a warning.
        Objects.requireNonNull(event.getUser(), "user bean is null");
        Objects.requireNonNull(event.getUser().getName(), "username is null");

        LOG.debug("Received a 'after insert user event'. Creating a new cronto letter for user \""
                + event.getUser().getName() + "\"");

        try {
            // The letter must exist before it can be ordered, because the returned token is the
            // input to the next call.
            CrontoLetterToken letter = crontoHandler.createActivationLetter(UserId.userId(event.getUser().getName()));
            crontoHandler.orderLetterPrinting(letter, LISTENER_ADMIN_USER);
            // Reached only when both handler calls succeed; any exception skips the trail entry.
            UserTrailLogger.log(event.getUser().getName(), "Cronto activation letter ordered by " + LISTENER_ADMIN_USER);
        }
        catch (PersisterException | RuntimeException e) {
            LOG.warn(LogTypes.TRACE_MESSAGE, "Error while trying to create a new cronto letter for user \""
                    + event.getUser().getName() + "\"", e);
        }

    }
}
