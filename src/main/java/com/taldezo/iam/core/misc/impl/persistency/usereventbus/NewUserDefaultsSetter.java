/*
 * Fills in configured default values on a user that is about to be inserted, before it is stored.
 * Each before-insert event that passes the inherited condition has its user checked for null and
 * then given the configured secret-questions setting, if one is configured. Every value that is
 * set is written both to the debug log and to the user trail. With nothing configured, the handler
 * leaves the user untouched.
 */
package com.taldezo.iam.core.misc.impl.persistency.usereventbus;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.ConditionalUserChangeEventListener;
import com.taldezo.iam.core.misc.persistency.usereventbus.conditions.EventListenerCondition;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Objects;

/**
 * Event listener to set default values for newly created users.
 *
 * Current features:
 *
 * - Set default value for "Secret Questions Enabled".
 *
 */
@Plugin(description = "Event listener to set default values for newly created users.")
@NoArgsConstructor
@AllArgsConstructor
public class NewUserDefaultsSetter extends ConditionalUserChangeEventListener {

    /**
     * Null means no default is applied. Any other text is turned into a boolean by
     * Boolean.parseBoolean: "true" in any case gives true, and every other string, including
     * "false" and "yes", gives false.
     */
    @StringProperty(description = "Set default value of \"Secret Questions enabled\" property.",
                    allowedValues = {"true", "false" },
                    optional = true)
    private String enableSecretQuestionsDefault;

    private static final ELogger LOG = ELoggerFactory.getLogger(NewUserDefaultsSetter.class);

    /**
     * Lombok's all-args constructor covers only this class's own field and implicitly calls
     * super(), so only this builder constructor hands a condition to the superclass.
     */
    @Builder
    public NewUserDefaultsSetter(EventListenerCondition condition, String enableSecretQuestionsDefault) {
        super(condition);
        this.enableSecretQuestionsDefault = enableSecretQuestionsDefault;
    }

    @VisibleForTesting
    void setEnableSecretQuestionsDefault(String enableSecretQuestionsDefault) {
        this.enableSecretQuestionsDefault = enableSecretQuestionsDefault;
    }

    @Subscribe
    public void handleBeforeInsertUserEvent(BeforeInsertUserEvent event) {

        if (!isConditionFulfilled(event)) {
            return;
        }

        PersistentUser user = event.getUser();
        // Checked after the condition, so rejected events never reach this check. A user-less
        // event that passes the condition throws NullPointerException.
        Objects.requireNonNull(user);

        processEnableSecretQuestionsDefault(user);

    }


    private void processEnableSecretQuestionsDefault(PersistentUser user) {
        // Example: "TRUE" enables secret questions, "no" disables them, and null skips both the
        // change and the logging.
        if (enableSecretQuestionsDefault != null) {
            user.setSecretQuestionsEnabled(Boolean.parseBoolean(enableSecretQuestionsDefault));
            logValueSet(user, "Secret Questions Enabled", enableSecretQuestionsDefault);
        }

    }

    /**
     * Shared by every default that gets set, so the debug log and the user trail always describe
     * the same change.
     */
    private void logValueSet(PersistentUser user, String property, String newValue) {
        String username = user.getName();
        LOG.debug("Set value of " + LogUtil.quote(property) + " to " + LogUtil.quote(newValue) + " for user "
                + LogUtil.quote(username) + ".");
        UserTrailLogger.log(username, "Property " + LogUtil.quote(property) + " set to "
                + LogUtil.quote(newValue) + " by before-insert-user event.");
    }

}
