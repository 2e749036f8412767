/*
 * Writes audit records for second-factor flows to three sinks: the signing log, the helpdesk log
 * (keyed by user id) and this class's own application log. The current user is looked up through
 * the PrincipalInfo provider on each call. Methods for flows that need a known user throw
 * FailureException when no identity is known. Methods for flows where the user may be anonymous
 * fall back to the signing log plus an info-level entry. The static formatters turn service
 * answers into message text, which the instance methods then route to the sinks.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public class Airlock2FALogHelper {

    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FALogHelper.class);

    /**
     * Read through the provider on every call rather than captured once, so each entry uses the
     * identity known at logging time.
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<SigningLogger> signingLogger;
    private final Provider<HelpdeskLogger> helpdeskLogger;

    @Inject
    public Airlock2FALogHelper(Provider<PrincipalInfo> user,
            Provider<SigningLogger> signingLogger,
            Provider<HelpdeskLogger> helpdeskLogger) {
        this.user = user;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    /**
     * Needs a known user, because userId() throws before anything is written. The entry goes to
     * the signing log and the info log only, with no helpdesk entry.
     */
    public void logPreAuthenticationAnswerDetails(
            Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
        final String logMessage = formatPreAuthenticationAnswerLogMessage(userId(), answer);
        signingLogger.get().log(logMessage);
        LOG.info(logMessage);
    }

    /**
     * Works even when the user is unknown. logData is first enriched with whichever of user
     * presence verification, device id and account id the answer carries.
     */
    public void logAuthenticationAnswerDetails(
            Airlock2FAAuthenticationService.AuthenticationStatusAnswer answer,
            Airlock2FAAuthLogData logData) {
        String message = formatAuthenticationStatusAnswerLogMessage(optionalUserId(),
                answer,
                logData
                        .withUserPresenceVerificationIfPresent(answer.getUserPresenceVerification())
                        .withDeviceIdIfPresent(answer.getDeviceId())
                        .withAccountIdIfPresent(answer.getAccountId()));

        // WAITING answers are interim results and stay at debug level. Every other result goes to
        // the signing and info logs, and even a known user gets no helpdesk entry here.
        if (answer.getResult() == Airlock2FAAuthenticationService.AuthenticationStatusResult.WAITING) {
            LOG.debug(message);
        } else {
            logForUnidentifiedUser(message);
        }
    }

    /**
     * Needs a known user. The helpdesk entry leaves out the user id in the text because that log
     * takes it as a separate argument.
     */
    public void logSuccessfulBypass() {
        UserId userId = userId();
        signingLogger.get().log(String.format("Airlock 2FA factor bypass successful for user %s", LogUtil.quote(userId)));
        helpdeskLogger.get().log(userId, "Airlock 2FA factor bypass successful");
    }

    public void logSuccess(Airlock2FAFactor factor,
            Airlock2FAAuthDevice authDevice,
            String actionDescription,
            Airlock2FAAuthLogData logData) {
        UserId userId = userId();
        signingLogger.get().log(String.format(
                "Airlock 2FA %s (%s) successful for user %s using %s device %s",
                actionDescription, factor.getDisplayName(), LogUtil.quote(userId),
                authDevice.getDeviceType().name(), logData));
        helpdeskLogger.get().log(userId, String.format(
                "Airlock 2FA %s (%s) successful using %s device %s",
                actionDescription, factor.getDisplayName(),
                authDevice.getDeviceType().name(), logData));
    }

    /**
     * An absent factor is shown as "-", so the text reads "authentication (-) failed".
     */
    public void logFailed(Optional<Airlock2FAFactor> factor,
            Airlock2FAAuthLogData logData) {
        UserId userId = userId();
        String factorName = factor.map(Airlock2FAFactor::getDisplayName).orElse("-");
        signingLogger.get().log(String.format("Airlock 2FA authentication (%s) failed for user %s %s", factorName, LogUtil.quote(userId), logData));
        helpdeskLogger.get().log(userId, "Airlock 2FA authentication (" + factorName + ") failed " + logData);
    }

    public void logFailedDueToBypassMode(String actionDescription) {
        UserId userId = userId();
        signingLogger.get().log(String.format("Airlock 2FA %s failed for user %s due to bypassed Airlock 2FA account", actionDescription, LogUtil.quote(userId)));
        helpdeskLogger.get().log(userId, String.format("Airlock 2FA %s failed due to bypassed Airlock 2FA account", actionDescription));
    }

    public void logFailedDueToCooldownPeriod(String actionDescription, Airlock2FADeviceId deviceId) {
        UserId userId = userId();
        signingLogger.get().log(String.format("Airlock 2FA %s failed for user %s due to using a device (deviceId = \"%s\") during its cooldown period.", actionDescription, LogUtil.quote(userId), deviceId));
        helpdeskLogger.get().log(userId, String.format("Airlock 2FA %s failed due to using a device (deviceId = \"%s\") during its cooldown period.", actionDescription, deviceId));
    }

    public void logDenyWithDeviceInCooldown(String actionDescription, Airlock2FADeviceId deviceId) {
        UserId userId = userId();
        signingLogger.get().log(String.format("Airlock 2FA %s failed for user %s because it was denied on a device (deviceId = \"%s\") during its cooldown period.", actionDescription, LogUtil.quote(userId), deviceId));
        helpdeskLogger.get().log(userId, String.format("Airlock 2FA %s failed because it was denied on a device (deviceId = \"%s\") during its cooldown period.", actionDescription, deviceId));
    }

    /**
     * The signing entry gets " for user " plus the quoted id appended. The helpdesk entry keeps
     * the bare message because that log already carries the user id.
     */
    public void log(String message) {
        UserId userId = userId();
        signingLogger.get().log(String.format("%s for user %s",
                message, LogUtil.quote(userId)));
        helpdeskLogger.get().log(userId, message);
    }

    /**
     * With a known user, the message and logData go to the signing and helpdesk logs. Without one,
     * the text message + " " + logData goes to the signing log and the info log.
     */
    public void log(String message, Airlock2FAAuthLogData logData) {
        optionalUserId().ifPresentOrElse(
                userId -> logForUser(message, logData, userId),
                () -> logForUnidentifiedUser(message + " " + logData));
    }

    private void logForUser(String message, Airlock2FAAuthLogData logData, UserId userId) {
        signingLogger.get().log(String.format("%s for user %s %s",
                message, LogUtil.quote(userId), logData));
        helpdeskLogger.get().log(userId, message + " " + logData);
    }

    private void logForUnidentifiedUser(String logMessage) {
        signingLogger.get().log(logMessage);
        LOG.info(logMessage);
    }

    /**
     * Routed through log(String, logData), so it also works before the user is identified.
     */
    public void logAbortingSession(Airlock2FAAuthLogData logData) {
        log("Aborting Futurae session", logData);
    }

    /**
     * Example: an empty userId, result value r and status s give "... for unidentified user with
     * result: q(r) and status: q(s) <logData>", where q is LogUtil.quote.
     */
    public static String formatAuthenticationStatusAnswerLogMessage(
            Optional<UserId> userId,
            Airlock2FAAuthenticationService.AuthenticationStatusAnswer answer,
            Airlock2FAAuthLogData logData) {
        // Quotes the raw id value, whereas the instance methods quote the UserId object itself.
        String user = userId
                .map(id -> "user: " + LogUtil.quote(id.getValue()))
                .orElse("unidentified user");
        return "Futurae authentication for " + user + " with " +
                concatResultWithOptionalStatusString(
                        answer.getResult().getValue(),
                        answer.getStatus().map(AuthenticationStatus::getValue)) +
                " " + logData;
    }

    public static String formatPreAuthenticationAnswerLogMessage(
            UserId userId,
            Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
        return "Futurae pre-authentication for user: " + LogUtil.quote(userId.getValue()) + " with " +
                concatResultWithOptionalStatusString(
                        answer.getResult().getValue(),
                        answer.getUserStatus().map(UserStatus::getValue));
    }

    /**
     * The status part is appended only when present. An empty status leaves just "result: " and
     * the quoted result.
     */
    private static String concatResultWithOptionalStatusString(
            String result, Optional<String> status) {
        return "result: " + LogUtil.quote(result) +
                status.map(s -> " and status: " + LogUtil.quote(s)).orElse("");
    }

    /**
     * Fails with FailureException("User must be known") when the principal has no known identity.
     */
    private UserId userId() {
        return optionalUserId().orElseThrow(() -> new FailureException("User must be known"));
    }

    private Optional<UserId> optionalUserId() {
        return user.get().getKnownIdentity().map(UserIdentity::id);
    }

    /**
     * The text names the factor's display name followed by " factor". It is routed through
     * log(String, logData), so an unidentified user is also handled.
     */
    public void logSessionStarted(Airlock2FAFactor factor, Airlock2FAAuthLogData logData) {
        log(String.format(
                "Futurae session started for %s",
                factor.getDisplayName() + " factor"),
                logData);
    }
}
