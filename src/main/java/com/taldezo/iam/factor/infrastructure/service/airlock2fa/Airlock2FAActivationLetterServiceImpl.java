/*
 * Creates and deletes activation letters by coordinating a remote enrollment service with a local
 * letter repository, and writes signing and helpdesk log entries whenever a letter is created.
 * create starts an enrollment for the user's existing account, fetches the full enrollment by its
 * activation code, stores a new letter with a generated ID, and returns the stored letter paired
 * with that enrollment. delete removes the remote enrollment before the stored letter, and it
 * reports failure by returning false instead of throwing.
 */
package com.taldezo.iam.factor.infrastructure.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollment;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.LocalAirlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.NonNull;

public final class Airlock2FAActivationLetterServiceImpl implements Airlock2FAActivationLetterService {

    /**
     * Used only by delete, to record a failed deletion at info level together with its exception.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAActivationLetterServiceImpl.class);

    private final Airlock2FAActivationLetterRepository repository;
    private final Airlock2FAAdminApiEnrollmentService enrollmentService;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;
    private final Airlock2FAActivationSettings activationSettings;

    @Inject
    public Airlock2FAActivationLetterServiceImpl(@NonNull Airlock2FAActivationLetterRepository repository,
            @NonNull Airlock2FAAdminApiEnrollmentService enrollmentService, SigningLogger signingLogger,
            HelpdeskLogger helpdeskLogger, Airlock2FAActivationSettings activationSettings) {
        this.repository = repository;
        this.enrollmentService = enrollmentService;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
        this.activationSettings = activationSettings;
    }

    @Override
    public Airlock2FAActivationLetter create(final Airlock2FAUser airlock2FAUser, final UserId creator) {
        // The same activation settings go into the enrollment start and into the log data below,
        // so the log entries record the settings that were used.
        Airlock2FAAdminApiEnrollmentService.StartEnrollmentAnswer startEnrollmentAnswer =
                enrollmentService.startEnrollmentForExistingAccount(airlock2FAUser.getAccountId(), activationSettings);
        // The start answer supplies only an activation code, so the full enrollment is fetched by
        // that code; an empty result becomes a FailureException, and nothing further is created or
        // logged.
        Airlock2FAEnrollment enrollment = enrollmentService.getEnrollment(startEnrollmentAnswer.getActivationCode())
                .orElseThrow(() -> new FailureException(
                        String.format("Failed to fetch enrollment details for Airlock 2FA account ID \"%s\" created by \"%s\"", airlock2FAUser,
                                creator)));
        // The letter links a fresh letter ID, the account ID, the activation code from the fetched
        // enrollment and the creating user.
        LocalAirlock2FAActivationLetter letter = new LocalAirlock2FAActivationLetter(
                Airlock2FAActivationLetterId.generateAirlock2FAActivationLetterId(), airlock2FAUser.getAccountId(),
                enrollment.getActivationCode(), creator);

        Airlock2FALogData logData =
                Airlock2FALogData.airlock2FALogData(airlock2FAUser.getAccountId()).withActivationSettings(activationSettings);
        String msg = String.format("Created a new Airlock 2FA activation letter for user %s %s",
                LogUtil.quote(airlock2FAUser.getIamUserId()), logData);
        signingLogger.log(msg);

        // String.format replaces only the %s specifiers, so the ${authentee} text reaches the
        // helpdesk logger unchanged.
        String helpdeskMsg = String.format(
                "Administrator ${authentee} created a new Airlock 2FA activation letter for user %s %s",
                LogUtil.quote(airlock2FAUser.getIamUserId()), logData);

        helpdeskLogger.log(airlock2FAUser.getIamUserId(), helpdeskMsg);

        // Both log entries are written before the insert, so an insert that throws still leaves
        // them and the started enrollment behind; on success, the letter returned by insert is
        // combined with the enrollment fetched above.
        return Airlock2FAActivationLetter.airlock2FAActivationLetter(repository.insert(letter), enrollment);
    }

    @Override
    public boolean delete(final Airlock2FAActivationLetter letter) {
        try {
            // The remote enrollment is removed first: if that call throws, the repository delete
            // is skipped and the letter stays stored; if the repository delete throws afterwards,
            // the enrollment is already gone.
            enrollmentService.deleteEnrollment(letter.getEnrollment().getActivationCode());
            repository.delete(letter.getId());

            return true;
        } catch (RuntimeException e) {
            LOG.info("Failed to delete Airlock 2FA activation letter: " + e.getMessage(), e);
            return false;
        }
    }
}
