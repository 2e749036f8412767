/*
 * Runs a user's self-service for Cronto devices: two-step activation of a new device, and listing,
 * relabelling, deleting, enabling and disabling existing ones. Activation starts with
 * startDeviceActivation (letter) or verifyActivationOtp (on-screen session). Either checks the
 * device limit, the first OTP and the platform, then returns a second challenge.
 * completeDeviceActivation then checks the second OTP, rejects duplicate devices and blank names,
 * and stores the device. The CrontoActivationSession passed between these calls carries the state:
 * user, device info, letter id and the validity flags the handler sets. Management calls go to
 * CrontoDeviceManagementService, and delete/disable first enforce rules on which devices must
 * remain.
 */
package com.taldezo.iam.flow.shared.domain.service.cronto;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.cronto.ExternalCrontoDeviceId;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation2Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.cronto.CompleteDeviceActivationResult;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoDeviceActivationChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoSelfManagementServiceSettings;
import com.taldezo.iam.flow.shared.domain.model.cronto.StartDeviceActivationResult;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@SuppressWarnings({
	"PMD.TooManyMethods",
	"PMD.CloseResource"
})
public final class CrontoSelfManagementServiceImpl implements CrontoSelfManagementService {
	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoSelfManagementServiceImpl.class);
	// Each dependency except the signing logger is a Provider, resolved with get() at every use
	// rather than once at construction.
	private final Provider<CrontoDeviceManagementService> service;
	private final Provider<CrontoHandler> crontoHandler;
	private final Provider<CrontoSelfManagementServiceSettings> settings;
	private final SigningLogger signingLogger;

	@Inject
	public CrontoSelfManagementServiceImpl(
		Provider<CrontoDeviceManagementService> service, Provider<CrontoHandler> crontoHandler,
		Provider<CrontoSelfManagementServiceSettings> settings, SigningLogger signingLogger) {
		this.crontoHandler = crontoHandler;
		this.service = service;
		this.settings = settings;
		this.signingLogger = signingLogger;
	}

	@Override
	public List<CrontoDeviceToken> getDevicesByUsername(UserId userId) {
		// Orders devices by generation date, oldest first, and puts devices without a date ahead
		// of all dated ones. For example, dates (null, 2, 1) come out as (null, 1, 2).
		return service.get().getDevicesByUsername(userId).stream()
			.sorted(Comparator.comparing(Token::getGenerationDate, Comparator.nullsFirst(Comparator.naturalOrder())))
			.toList();
	}

	@Override
	public CrontoDeviceToken getDevice(UserId userId, ExternalCrontoDeviceId deviceId) {
		return service.get().getDeviceById(userId, deviceId);
	}

	@Override
	public String getDeviceIdForLogging(UserId userId, ExternalCrontoDeviceId deviceId) {
		try {
			// A device that cannot be found falls back to the log-safe form of the raw external
			// id. Only EntityNotFoundException is caught; any other failure propagates.
			return getDevice(userId, deviceId).getDeviceIdForDisplay();
		} catch (EntityNotFoundException e) {
			return LogUtil.logSafeString(deviceId.getId());
		}
	}

	@Override
	public boolean canActivateDeviceOnScreen(UserId userId, CrontoHandler.CrontoSelfRegistrationContext context) {
		return crontoHandler.get().canUseOnScreenCryptogramForDeviceActivation(userId, context);
	}

	@Override
	public CrontoActivationSession startOnScreenActivation(UserId userId) {
		// With a usable letter, the session is built from the challenge of the first letter
		// returned. orElseThrow throws NoSuchElementException if that list is empty even though
		// this check passed.
		if (crontoHandler.get().hasValidAndUsableLetter(userId)) {
			CrontoLetterToken letterToken = crontoHandler
				.get()
				.getAllLettersForUser(userId)
				.stream()
				.findFirst()
				.orElseThrow();
			return CrontoActivationSession.startWithOnScreenCryptogram(
				userId, crontoHandler.get().getActivationChallengeFromLetter(letterToken), letterToken);
		}
		// Without a usable letter, a fresh first challenge is created and the session has no
		// letter attached.
		return CrontoActivationSession.startWithOnScreenCryptogram(
			userId, crontoHandler.get().createActivationChallenge1(userId));
	}

	/** This functionality is intended for self-registration scenarios where no letter exists. */
	@SuppressWarnings("PMD.CyclomaticComplexity")
	@Override
	public StartDeviceActivationResult verifyActivationOtp(CrontoActivationSession session, CrontoOtp otp) {
		// The device limit is checked before the OTP, so a user at the limit gets
		// CRONTO_DEVICE_LIMIT_REACHED whatever OTP was entered.
		if (crontoHandler.get().hasReachedMaxiumNumberOfDevices(session.getUserId())) {
			LOG.info("User " + LogUtil.quote(session.getUserId())
				+ " reached device limit when starting to add new Cronto device");
			return StartDeviceActivationResult.failure(
				StartDeviceActivationResult.FailureReason.CRONTO_DEVICE_LIMIT_REACHED);
		}
		// Verification returns nothing; it records the outcome on the session, which is read
		// through isResponse1Valid right after.
		crontoHandler.get().verifyActivationResponse1(session, otp);
		if (!session.isResponse1Valid()) {
			LOG.info("User " + LogUtil.quote(session.getUserId())
				+ " entered wrong activation letter OTP when starting to add new Cronto device");
			return StartDeviceActivationResult.failure(StartDeviceActivationResult.FailureReason.CRONTO_OTP_WRONG);
		}
		// No letter exists in this flow, so the platform check gets an empty letter.
		if (!crontoHandler.get().isPlatformAllowed(session.getDeviceInfo(), Optional.empty())) {
			LOG.info("Illegal platform code: " + session.getDeviceInfo().getPlatformCode());
			return StartDeviceActivationResult.failure(
				StartDeviceActivationResult.FailureReason.ILLEGAL_CRONTO_PLATFORM);
		}
		// The second challenge is returned both as a screen image and as the raw string for the
		// secure channel. The same session must then go to completeDeviceActivation.
		CrontoActivation2Challenge challenge = crontoHandler.get().createActivationChallenge2(session);
		CrontoDeviceActivationChallenge result = CrontoDeviceActivationChallenge.builder()
			.challengeImage(challenge.getCryptogramForScreen())
			.secureChannelChallenge(challenge.getRawChallengeString())
			.build();
		// Only success goes to the signing logger; the failures above go to the ordinary log.
		signingLogger.log("User " + LogUtil.quote(session.getUserId())
			+ " successfully verified OTP from first activation challenge (without letter) ");
		return StartDeviceActivationResult.of(session, result);
	}

	/** This functionality is intended for user-self management scenarios having a letter already registered */
	@SuppressWarnings("PMD.CyclomaticComplexity")
	@Override
	public StartDeviceActivationResult startDeviceActivation(
		UserId userId, CrontoOtp activationOtp) {
		// The session starts without a challenge of its own; the letter id it exposes below is
		// read only after the first response has been verified.
		CrontoActivationSession session = CrontoActivationSession.startWithLetter(userId);
		if (crontoHandler.get().hasReachedMaxiumNumberOfDevices(userId)) {
			LOG.info("User " + LogUtil.quote(userId) + " reached device limit when starting to add new Cronto device");
			return StartDeviceActivationResult.failure(
				StartDeviceActivationResult.FailureReason.CRONTO_DEVICE_LIMIT_REACHED);
		}
		crontoHandler.get().verifyActivationResponse1(session, activationOtp);
		if (!session.isResponse1Valid()) {
			LOG.info("User " + LogUtil.quote(userId)
				+ " entered wrong activation letter OTP when starting to add new Cronto device");
			return StartDeviceActivationResult.failure(StartDeviceActivationResult.FailureReason.CRONTO_OTP_WRONG);
		}
		// The letter is loaded only when the session holds a letter id and the handler finds it.
		// When it is empty, the validity and usage checks below are skipped and the platform check
		// gets no letter.
		Optional<CrontoLetterToken> activationLetter = session
			.getLetterId()
			.flatMap(letterId -> crontoHandler.get().loadLetterById(userId, letterId));
		// The checks run in a fixed order: an expired or otherwise invalid letter reports
		// CRONTO_LETTER_INVALID even if its usage limit is also reached.
		if (activationLetter.isPresent() && !activationLetter.get().isValidNow()) {
			LOG.info("User " + LogUtil.quote(userId)
				+ " tried to use an invalid Cronto activation letter when starting to add new Cronto device");
			return StartDeviceActivationResult.failure(StartDeviceActivationResult.FailureReason.CRONTO_LETTER_INVALID);
		}
		if (activationLetter.isPresent() && !crontoHandler.get().isLetterUsable(activationLetter.get())) {
			LOG.info("User " + LogUtil.quote(userId)
				+ " exceeded usage for a Cronto activation letter when starting to add new Cronto device");
			return StartDeviceActivationResult.failure(
				StartDeviceActivationResult.FailureReason.CRONTO_LETTER_USAGE_LIMIT_REACHED);
		}
		// The platform check receives the letter, when present, so it can judge the platform with
		// that letter in view.
		if (!crontoHandler.get().isPlatformAllowed(session.getDeviceInfo(), activationLetter)) {
			LOG.info("Illegal platform code: " + session.getDeviceInfo().getPlatformCode());
			return StartDeviceActivationResult.failure(
				StartDeviceActivationResult.FailureReason.ILLEGAL_CRONTO_PLATFORM);
		}
		CrontoActivation2Challenge challenge = crontoHandler.get().createActivationChallenge2(session);
		CrontoDeviceActivationChallenge result = CrontoDeviceActivationChallenge.builder()
			.challengeImage(challenge.getCryptogramForScreen())
			.secureChannelChallenge(challenge.getRawChallengeString())
			.build();
		signingLogger.log("User " + LogUtil.quote(userId)
			+ " successfully verified activation letter OTP when starting to add new Cronto device");
		return StartDeviceActivationResult.of(session, result);
	}

	/** Used for both the on-screen cryptogram and the activation letter scenarios */
	@Override
	public CompleteDeviceActivationResult completeDeviceActivation(
		String deviceName, CrontoOtp enteredCode, CrontoActivationSession activationSession) {
		// Unlike the first step, a wrong second OTP is written to the signing logger.
		crontoHandler.get().verifyActivationResponse2(activationSession, enteredCode);
		if (!activationSession.isResponse2Valid()) {
			signingLogger.log("User " + LogUtil.quote(activationSession.getUserId())
				+ " submitted wrong device OTP when adding new Cronto device");
			return CompleteDeviceActivationResult.failure(
				CompleteDeviceActivationResult.FailureReason.CRONTO_OTP_WRONG);
		}
		// A non-null token for the device id carried in the session means this physical device is
		// already registered for the user.
		if (crontoHandler
				.get()
				.getTokenByDeviceId(
					activationSession.getUserId(), activationSession.getDeviceInfo().getDeviceId())
			!= null) {
			LOG.info("Device already exists.");
			return CompleteDeviceActivationResult.failure(
				CompleteDeviceActivationResult.FailureReason.CRONTO_DEVICE_ALREADY_EXISTS);
		}
		// The name is cleaned before the blank check, so a name that is empty after cleaning is
		// rejected. At that point the OTP has already been accepted and no device is stored.
		deviceName = CrontoUtils.cleanDeviceName(deviceName);
		if (StringUtils.isBlank(deviceName)) {
			LOG.info("Name of new Cronto device must not be blank");
			return CompleteDeviceActivationResult.failure(
				CompleteDeviceActivationResult.FailureReason.INVALID_CRONTO_LABEL);
		}
		CrontoDeviceToken device = crontoHandler.get().addActivatedDevice(activationSession, deviceName);
		signingLogger.log("Successfully verified device OTP and added new Cronto device");
		return CompleteDeviceActivationResult.of(device);
	}

	@Override
	public Optional<CrontoDeactivationChallenge> deleteDevice(UserId userId, ExternalCrontoDeviceId id) {
		// The checks run in order: unknown id gives EntityNotFoundException, then a sole device
		// cannot be deleted, then the enabled-device rule applies.
		List<CrontoDeviceToken> devices = getDevicesByUsername(userId);
		if (findDeviceByExternalId(devices, id).isEmpty())
			throw new EntityNotFoundException("Cronto device with ID " + id + " not found");
		if (devices.size() == 1)
			throw new ViolationException("can't delete the last device of a user");
		// Unless settings allow disabling all devices, another enabled device must remain. With A
		// enabled and B disabled, deleting A fails, while deleting B succeeds.
		if (!settings.get().isUserCanDisableAllDevices()
			&& !existsEnabledDeviceOtherThan(devices, id))
			throw new ViolationException("can't delete the last enabled device of user " + userId);
		// The device is deleted in every case that reaches here; settings decide only whether its
		// deactivation challenge is handed back.
		CrontoDeactivationChallenge crontoChallenge = service.get().deleteDevice(userId, id);
		if (!settings.get().isProvideDeactivationChallenge()) {
			return Optional.empty();
		} else {
			return Optional.of(crontoChallenge);
		}
	}

	@Override
	public void updateLabel(UserId userId, ExternalCrontoDeviceId deviceId, String label) {
		// Unlike the name in completeDeviceActivation, the label is only checked for blankness and
		// is passed on uncleaned.
		if (StringUtils.isBlank(label))
			throw new ViolationException("label must not be blank");
		service.get().setDeviceLabel(userId, deviceId, label);
	}

	@Override
	public void enableDevice(UserId userId, ExternalCrontoDeviceId id) {
		// No existence or rule check happens here; the call goes straight to the management
		// service.
		service.get().setDeviceEnabled(userId, id, true);
	}

	@Override
	public void disableDevice(UserId userId, ExternalCrontoDeviceId id) {
		List<CrontoDeviceToken> devices = getDevicesByUsername(userId);
		Optional<CrontoDeviceToken> device = findDeviceByExternalId(devices, id);
		if (device.isEmpty())
			throw new EntityNotFoundException("Cronto device not found");
		// Disabling a device that is already inactive returns without any change, before the
		// enabled-device rule is checked.
		if (!device.get().isActive())
			return;
		// The same rule as in deleteDevice: unless settings allow it, the last enabled device
		// cannot be disabled.
		if (!settings.get().isUserCanDisableAllDevices()
			&& !existsEnabledDeviceOtherThan(devices, id))
			throw new ViolationException("can't disable the last enabled device of user " + userId);
		service.get().setDeviceEnabled(userId, id, false);
	}

	@Override
	public void allowPushNotifications(UserId userId, ExternalCrontoDeviceId deviceId) {
		service.get().allowPushNotification(userId, deviceId);
	}

	@Override
	public void disallowPushNotification(UserId userId, ExternalCrontoDeviceId deviceId) {
		service.get().disallowPushNotification(userId, deviceId);
	}

	private Optional<CrontoDeviceToken> findDeviceByExternalId(
		List<CrontoDeviceToken> devices, ExternalCrontoDeviceId id) {
		// Matches the device's serial id against the external id's value and returns the first
		// match, or empty.
		return devices.stream().filter(it -> it.getSerialId().equals(id.getId())).findFirst();
	}

	private boolean existsEnabledDeviceOtherThan(List<CrontoDeviceToken> devices, ExternalCrontoDeviceId id) {
		// Strings.CS compares case-sensitively and tolerates nulls. A device counts only if its
		// serial id differs from the given id and it is active.
		return devices.stream()
			.anyMatch(device -> !Strings.CS.equals(device.getSerialId(), id.getId())
				&& device.isActive());
	}

}
