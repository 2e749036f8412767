/*
 * Builds the results of an Airlock 2FA authentication step from the injected step session,
 * settings, log helper and clock. Each of these is fetched through its Provider at every use.
 * Polled status answers and session-start answers become success, stay or failure results, and
 * most outcomes are logged before the result is built. Stay results get their action from the
 * session's top factor and its remaining factors, plus challenge data suited to that factor. Any
 * path that builds a stay action needs the session to have a top factor, and success paths take
 * the device through the session's getOnlyDeviceOrThrow and getOnlyDeviceIdOrThrow.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED;
import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory.forFactorDetail;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStep.Airlock2FAAuthenticationStepAction.AIRLOCK_2FA_POLLING_REQUIRED;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_PASSCODE_REQUIRED;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_QR_CODE_OTP_REQUIRED;
import static com.taldezo.iam.common.api.domain.model.device.KnownDeviceTypes.AIRLOCK_2FA;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.OFFLINE_QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.ONE_TOUCH;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.ONLINE_QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.PASSCODE;
import static java.util.Optional.of;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.GeneralAuthenticationStepError;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer.ImmediateAuthenticationResult;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService.AuthenticationStatusAnswer;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService.AuthenticationStatusResult;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FALogHelper;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public final class AuthenticationStepResultHelper {
    /**
     * Both descriptions are used only as text inside log messages. This one names the whole
     * authentication, and the next names a single factor check.
     */
    private static final String AUTHENTICATION_ACTION_DESCRIPTION = "authentication";
    private static final String FACTOR_CHECK_ACTION_DESCRIPTION = "factor check";

    /**
     * Attribute key under which the login ID is added to ONE_TOUCH stay results.
     */
    private static final String LOGIN_ID_KEY = "loginId";

    /**
     * Providers are resolved through get() at each call instead of being held, so every result
     * reflects the session and settings current at that moment.
     */
    private final Provider<Airlock2FAAuthenticationStepSettings> settings;
    private final Provider<Airlock2FAAuthenticationStepSession> stepSession;
    private final Provider<Airlock2FALogHelper> logHelper;
    private final Provider<TimeProvider> timeProvider;

    /**
     * Bypass success carries the configured bypass tags but no device usage data, unlike
     * factorCheckSucceeded.
     */
    public AuthenticationStepResult stepResultForSuccessfulBypass() {
        logHelper.get().logSuccessfulBypass();
        return stepResultFactory().success()
                .obtainedTags(settings.get().getTagsOnBypass())
                .build();
    }

    /**
     * The answer details are logged for every outcome. TIMEOUT and DENY both end the step with
     * AUTHENTICATION_FAILED, and WAITING stays with fresh challenge data for the injected session.
     * ALLOW succeeds with log data that is enriched with the user presence verification when the
     * answer carries one.
     */
    public AuthenticationStepResult stepResultForStatusAnswer(final AuthenticationStatusAnswer answer, final Airlock2FAFactor factor) {
        logHelper.get().logAuthenticationAnswerDetails(answer, logData());
        return switch (answer.getResult()) {
            case TIMEOUT, DENY -> factorCheckFailed(factor, GeneralAuthenticationStepError.AUTHENTICATION_FAILED);
            case WAITING -> nextStayStepResult(stepSession());
            case ALLOW -> factorCheckSucceeded(factor,
                    logData().withUserPresenceVerificationIfPresent(answer.getUserPresenceVerification()));
        };
    }

    /**
     * Stays on the same action as a plain stay result, but attaches zero-touch data instead of
     * challenge data.
     */
    public AuthenticationStepResult stepResultForZeroTouchInformation() {
        return stepResultFactory()
                .stay(nextStayStepAction())
                .resultData(createZeroTouchInformation())
                .build();
    }

    /**
     * Neither session-start outcome succeeds here. DENY fails without extra logging, while ALLOW
     * is routed through failedDueToBypassMode, which logs the bypass failure before failing.
     */
    public AuthenticationStepResult stepResultForSessionStartImmediateAnswer(final ImmediateAuthenticationAnswer sessionStartAnswer) {
        return switch (sessionStartAnswer.getResult()) {
            case DENY -> stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
            case ALLOW -> failedDueToBypassMode();
        };
    }

    /**
     * These switch expressions have no default branch, so adding an enum constant forces a compile
     * error until it is mapped.
     */
    public boolean isSuccessfulAuthenticationResult(final ImmediateAuthenticationResult authResult) {
        return switch (authResult) {
            case ALLOW -> true;
            case DENY -> false;
        };
    }

    /**
     * Only ALLOW counts as success. WAITING is reported as not successful, even though it is not a
     * failure either.
     */
    public boolean isSuccessfulAuthenticationResult(final AuthenticationStatusResult authResult) {
        return switch (authResult) {
            case ALLOW -> true;
            case WAITING, DENY, TIMEOUT -> false;
        };
    }

    /**
     * Only DENY is true here. TIMEOUT is excluded, so a caller can tell an explicit denial apart
     * from an expiry.
     */
    public boolean isDenyAuthenticationResult(final AuthenticationStatusResult authResult) {
        return switch (authResult) {
            case DENY -> true;
            case ALLOW, WAITING, TIMEOUT -> false;
        };
    }

    public AuthenticationStepResult failedDueToBypassMode() {
        logHelper.get().logFailedDueToBypassMode(AUTHENTICATION_ACTION_DESCRIPTION);
        return stepResultFactory()
                .fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED)
                .build();
    }

    /**
     * The action always comes from the injected session, but the challenge data comes from the
     * step argument. stepResultForStatusAnswer passes the injected session itself. A top factor
     * not matched below gets a bare stay result.
     */
    public AuthenticationStepResult nextStayStepResult(final Airlock2FAAuthenticationStepSession step) {
        var builder = stayStepResultBuilder();
        if (step.topFactorEquals(ONE_TOUCH)) {
            // ONE_TOUCH stays carry the login ID and the multi-numbered challenge, each only when
            // present.
            loginId().ifPresent(it -> builder.addAdditionalAttribute(LOGIN_ID_KEY, it));
            step.getMultiNumberedChallenge().ifPresent(it -> StepResultHelper.addMultiNumberedChallenge(builder, it));
        } else if (step.topFactorEquals(ONLINE_QR_CODE)) {
            // When short-lived online QR settings are configured, the session timeout is enforced
            // and rotating challenges are built from the exchange tokens. Otherwise the session's
            // static online QR challenge is used if it has one.
            var shortLivedOnlineQrCodeSettings = settings.get().getShortLivedOnlineQrCodeSettings();
            if (shortLivedOnlineQrCodeSettings.isPresent()) {
                // The time is read once so that the timeout check and the challenge window use the
                // same instant.
                var currentTime = timeProvider.get().getCurrentInstant();
                if (StepResultHelper.hasSessionTimeout(step.getSessionStartTime(), currentTime, shortLivedOnlineQrCodeSettings.get().sessionTimeout())) {
                    // Once the timeout has passed since the session started, polling stops with a
                    // hard failure rather than another stay.
                    return stepResultFactory()
                            .fail(AUTHENTICATION_FAILED)
                            .build();
                }
                StepResultHelper.addAuthenticationShortLivedQrCodeChallenge(
                        builder, step.getSessionExchangeTokens(), currentTime, shortLivedOnlineQrCodeSettings.get().validityOverlap());
            } else if (step.getOnlineQrCodeChallenge().isPresent()) {
                StepResultHelper.addOnlineQrCodeChallenge(builder, step.getOnlineQrCodeChallenge().get());
            }
        } else if (step.topFactorEquals(OFFLINE_QR_CODE) || step.topFactorEquals(PASSCODE)) {
            // PASSCODE shares the offline QR challenge with OFFLINE_QR_CODE, so both receive it
            // when present.
            step.getOfflineQrCodeChallenge().ifPresent(it -> StepResultHelper.addOfflineQrCodeChallenge(builder, it));
        }
        return builder.build();
    }

    private AuthenticationStepResultBuilder stayStepResultBuilder() {
        return stepResultFactory().stay(nextStayStepAction());
    }

    /**
     * The flag is false and there is no URL or token; only the login ID is filled in, or left null
     * if the session has none.
     */
    private Airlock2FAZeroTouchInformation createZeroTouchInformation() {
        return new Airlock2FAZeroTouchInformation(false, null, null, loginId().orElse(null));
    }

    public AuthenticationStepResult factorCheckSucceeded(final Airlock2FAFactor factor) {
        return factorCheckSucceeded(factor, logData());
    }

    /**
     * Tags are looked up for the factor that passed. Success is logged twice, first with the
     * device and then with the obtained tags joined by ", ". The result records device usage
     * stamped with the current instant.
     */
    private AuthenticationStepResult factorCheckSucceeded(final Airlock2FAFactor factor, final Airlock2FAAuthLogData data) {
        var tags = settings.get().getTagsOnSuccess().get(factor);
        logHelper.get().logSuccess(factor, stepSession().getOnlyDeviceOrThrow(), FACTOR_CHECK_ACTION_DESCRIPTION, data);
        logHelper.get().log(String.format(
                "Obtained tags (%s) due to successful %s (%s)",
                StringUtils.join(tags, ", "), FACTOR_CHECK_ACTION_DESCRIPTION, factor.getDisplayName()),
                data
        );

        return stepResultFactory().success()
                .deviceUsageData(deviceUsageData(stepSession().getOnlyDeviceIdOrThrow()))
                .obtainedTags(tags)
                .build();
    }

    /**
     * Device usage is tagged with the AIRLOCK_2FA device type and stamped with the current time
     * from the clock.
     */
    private AuthenticationDeviceUsage deviceUsageData(final Airlock2FADeviceId deviceId) {
        return new AuthenticationDeviceUsage(AIRLOCK_2FA, deviceId, timeProvider.get().getCurrentInstant());
    }

    /**
     * Unlike factorCheckFailed, this keeps the step open on the current stay action. For an
     * offline QR or passcode top factor, it attaches the session's offline QR challenge again when
     * one is present.
     */
    public AuthenticationStepResult factorCheckFailRetry(final Airlock2FAFactor factor, final StepError stepError) {
        logHelper.get().logFailed(of(factor), logData());

        var builder = stepResultFactory().failRetry(stepError, nextStayStepAction());

        if (stepSession().topFactorEquals(OFFLINE_QR_CODE) || stepSession().topFactorEquals(PASSCODE)) {
            stepSession().getOfflineQrCodeChallenge().ifPresent(it -> StepResultHelper.addOfflineQrCodeChallenge(builder, it));
        }

        return builder.build();
    }

    /**
     * Logs the failed factor and ends the step with the given error and no retry.
     */
    public AuthenticationStepResult factorCheckFailed(final Airlock2FAFactor factor, final StepError stepError) {
        logHelper.get().logFailed(of(factor), logData());

        return stepResultFactory().fail(stepError)
                .build();
    }

    /**
     * ONE_TOUCH and ONLINE_QR_CODE ask for polling, with an offline option when the session allows
     * offline mode. PASSCODE also offers QR OTP while OFFLINE_QR_CODE is still among the remaining
     * factors. MOBILE_ONLY and USERNAMELESS_QR_CODE throw FailureException. A session without a
     * top factor throws from orElseThrow before the switch is reached.
     */
    private StepAction nextStayStepAction() {
        final var factor = stepSession().topFactor().orElseThrow();
        return switch (factor) {
            case ONE_TOUCH, ONLINE_QR_CODE -> stepSession().canEnableOfflineMode() ? AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED : AIRLOCK_2FA_POLLING_REQUIRED;
            case PASSCODE -> stepSession().getRemainingFactors().contains(OFFLINE_QR_CODE) ? AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED : AIRLOCK_2FA_PASSCODE_REQUIRED;
            case OFFLINE_QR_CODE -> AIRLOCK_2FA_QR_CODE_OTP_REQUIRED;
            case MOBILE_ONLY, USERNAMELESS_QR_CODE -> throw new FailureException(factor.getDisplayName() + " is not supported by this step.");
        };
    }

    private Optional<String> loginId() {
        return stepSession.get().getLoginId();
    }

    /**
     * A new factory is built for each result from the session's authentication factor detail, so
     * every result carries that detail.
     */
    private AuthenticationStepResultFactory stepResultFactory() {
        return forFactorDetail(stepSession().authenticationFactorDetail());
    }

    private Airlock2FAAuthenticationStepSession stepSession() {
        return stepSession.get();
    }

    private Airlock2FAAuthLogData logData() {
        return stepSession().getLogData();
    }
}
