/*
 * Removes all Remember-Me tokens of a user after a password change and logs how many were deleted.
 * Each call builds a fresh repository from the configured jOOQ settings, deletes by user id and
 * writes the count to the info log.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeRepositoryConfig;
import com.taldezo.iam.common.infrastructure.rememberme.RememberMeCommonRepositoryImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Configures the cleanup of Remember-Me tokens after credential generation."
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class RememberMeTokenCleanup implements TokenCleanup {

    private static final ELogger LOG = ELoggerFactory.getLogger(RememberMeTokenCleanup.class);

    @PluginProperty(
            description = "The Remember-Me Repository Config, used to remove Remember-Me tokens.",
            displayName = "Remember-Me Repository",
            optional = false)
    private RememberMeRepositoryConfig rememberMeConfig;

    @Override
    public void handlePasswordChange(UserId userId) {
        // deleteBy returns the number of tokens deleted. A result of 0 means the user had no
        // tokens, and the log line is still written.
        int deleted = rememberMeCommonRepository().deleteBy(userId);
        LOG.info(String.format("Deleted %d Remember-Me tokens for user %s as a result of credential generation.",
                deleted, LogUtil.logSafeQuote(userId)));
    }

    /**
     * Nothing is cached; each call to this method creates a new repository from rememberMeConfig.
     */
    private RememberMeCommonRepositoryImpl rememberMeCommonRepository() {
        return new RememberMeCommonRepositoryImpl(
                rememberMeConfig.jooqConfig());
    }

}
