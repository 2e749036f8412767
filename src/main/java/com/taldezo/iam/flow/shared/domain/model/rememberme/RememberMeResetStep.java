/*
 * Flow step that removes the current user's Remember-Me secrets from two stores: the token
 * repository and, when one is bound, the credential persister. initialize() resolves the known
 * user id, clears the repository tokens first and then the persister entry, and adds the two
 * counts. The total decides whether it writes a signing-log entry or only a debug line. Both
 * stores are reached through Providers at call time, and a failure in either surfaces as a
 * FailureException.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.impl.persistency.CredentialBeanImpl;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.rememberme.RememberMeResetStepConfig;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Step that clears all Remember-Me state of a user.
 */
@LogicForConfig(RememberMeResetStepConfig.class)
public final class RememberMeResetStep implements FlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(RememberMeResetStep.class);

    private final Provider<PrincipalInfo> user;
    private final Provider<RememberMeTokenRepository> repository;
    /**
     * The Optional sits inside the provider; an empty Optional means no credential persister is
     * configured, and that store is then skipped.
     */
    private final Provider<Optional<CredentialPersister>> jspPersister;
    private final SigningLogger signingLogger;

    @Inject
    public RememberMeResetStep(final Provider<PrincipalInfo> user,
                               final Provider<RememberMeTokenRepository> repository,
                               final Provider<Optional<CredentialPersister>> jspPersister,
                               final SigningLogger signingLogger) {
        this.user = user;
        this.repository = repository;
        this.jspPersister = jspPersister;
        this.signingLogger = signingLogger;
    }

    @Override
    public StepResult initialize() {
        // A principal without a known identity makes the step fail, rather than succeed without
        // clearing anything.
        final UserId userId = user.get()
                                  .getKnownIdentity()
                                  .map(UserIdentity::id)
                                  .orElseThrow(() -> new FailureException("User must be known to reset Remember-Me"));

        final int flowSecrets = deleteFlowSecrets(userId);
        final int jspSecrets = deleteJspSecrets(userId);

        // Example: two repository tokens and one persisted credential give 3, which goes to the
        // signing log; 0 from both stores only reaches the debug log.
        if (flowSecrets + jspSecrets > 0) {
            signingLogger.log("Deleted all Remember-Me secrets for user " + LogUtil.quote(userId));
        } else {
            LOG.debug("No Remember-Me secrets deleted for user " + LogUtil.quote(userId));
        }

        return stepResultFactory().success()
                                  .build();
    }

    private int deleteFlowSecrets(final UserId userId) {
        final RememberMeTokenRepository repo = repository.get();
        final List<RememberMeToken> tokens = repo.findBy(userId);
        // Each token is deleted by its id, and the count returned is the size of the list read
        // before deletion; an empty list deletes nothing and yields 0.
        tokens.forEach(token -> repo.deleteBy(token.getId()));
        return tokens.size();
    }

    private int deleteJspSecrets(final UserId userId) {
        if (jspPersister.get().isEmpty()) {
            return 0;
        }

        final CredentialPersister persister = jspPersister.get().get();
        try {
            final CredentialBean credential = persister.getPersistentCredentialByUsername(userId.getValue());
            if (!hasSecret(credential)) {
                return 0;
            }
            // The entry is overwritten with a new string-encoded CredentialBeanImpl rather than
            // deleted, and one overwritten entry counts as 1.
            persister.makeCredentialPersistent(userId.getValue(), new CredentialBeanImpl(CredentialBean.CredentialDataEncoding.STRING));
            return 1;
        } catch (PersisterException e) {
            // Persister errors are wrapped so the flow sees the same FailureException type as it
            // does for an unknown user.
            throw new FailureException(e);
        }
    }

    private static boolean hasSecret(final CredentialBean credential) {
        // A null credential, a null current value or blank string data all count as no secret, so
        // nothing is overwritten and 0 is returned.
        return credential != null && credential.getCurrent() != null && !StringUtils.isBlank(credential.getCurrent().getStringData());
    }

    @Override
    public String getDescription() {
        return "Remember-Me Reset Step";
    }

}
