/*
 * Flow step that, when initialized, removes a known user's OAuth 2.0 tokens and sessions and then
 * reports success. The principal and the session repository are injected as providers and resolved
 * only inside initialize, while the signing logger is held directly. Actual deletions are written
 * to the signing logger, and a call that deletes nothing is recorded only in the ordinary event
 * log.
 */
package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.oauth2.application.configuration.step.OAuth2SessionResetStepConfig;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2GlobalSessionsRepository;
import com.taldezo.iam.oauth2.domain.model.session.OperationStatistics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import static com.taldezo.iam.base.misc.log.LogUtil.pluralize;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;

/**
 * Flow step that deletes all OAuth 2.0 tokens and sessions of the known user.
 *
 */
@LogicForConfig(OAuth2SessionResetStepConfig.class)
public final class OAuth2SessionResetStep implements FlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2SessionResetStep.class);

    private final Provider<PrincipalInfo> user;
    private final Provider<OAuth2GlobalSessionsRepository> repository;
    private final SigningLogger signingLogger;

    @Inject
    public OAuth2SessionResetStep(final Provider<PrincipalInfo> user, final Provider<OAuth2GlobalSessionsRepository> repository, final SigningLogger signingLogger) {
        this.user = user;
        this.repository = repository;
        this.signingLogger = signingLogger;
    }

    public StepResult initialize() {
        // Throws FailureException before the repository is touched when the current principal has
        // no known identity, so nothing is deleted for an unknown user.
        UserId userId = this.user.get().getKnownIdentity().map(UserIdentity::id).orElseThrow(() -> new FailureException("User must be known to reset OAuth 2.0 sessions"));
        OperationStatistics stats = this.repository.get().deleteAllSessionsByUser(userId);
        // Either count above zero counts as a real change; for example 3 tokens and 0 sessions
        // still produce a signed entry reporting both numbers.
        if (stats.getTokenCount() > 0 || stats.getSessionCount() > 0) {
            this.signingLogger.log("Deleted " + pluralize(stats.getTokenCount(), "OAuth 2.0 token") + " and " + pluralize(stats.getSessionCount(), "session") + " for user " + quote(userId));
        } else {
            // Log No-OP action only to the elog
            LOG.info("No OAuth 2.0 tokens or sessions deleted for user " + quote(userId));
        }
        // Reached whenever no exception was thrown, whether or not anything was deleted.
        return stepResultFactory().success().build();
    }

    public String getDescription() {
        return "OAuth 2.0 Session Reset Step";
    }

}
