/*
 * Handles the first step of online Cronto activation posted by the mobile app. It resolves the
 * user from the letter's serial number, then checks the device limit, the letter, the device code
 * and the device platform, and finally answers with the second activation challenge. Each failed
 * check ends the request with an error written by the formatter chosen for the request, and only
 * three of these cases get a translated message. A successful pass stores an online activation
 * token together with the device identifier, and the post-activation request later looks the token
 * up by that same parameter. Exceptions not caught here reach the base handler, which logs them
 * and answers 500.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation2Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoAccountId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoApplicationResponseFormatter;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoMobileApplicationFormatterFactory;
import com.taldezo.iam.login.app.misc.cronto.application.DigipassResponseFormatter;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

/**
 * Servlet to handle initial online instance activation requests from the CRONTO mobile app.
 */
public final class CrontoOnlineInstanceActivationServlet extends CrontoAppCommunicationServlet {

	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoOnlineInstanceActivationServlet.class);

	/**
	 * All three parameters must be present, otherwise the request fails with the generic message.
	 */
	private static final String DEVICE_CODE_PARAMETER = "deviceCode";
	private static final String SERIAL_NUMBER_PARAMETER = "serialNumber";
	private static final String DEVICE_IDENTIFIER_PARAMETER = "deviceIdentifier";

	/**
	 * Keys looked up in the "strings" resources for the request's display language; they are used
	 * for the failures the user can act on.
	 */
	private static final String MAX_DEVICES_RESOURCE_KEY = "vasco-cronto-online-activation.maximum-devices-reached";
	private static final String INVALID_LETTER_RESOURCE_KEY = "vasco-cronto-online-activation.letter-invalid";
	private static final String INVALID_PLATFORM_RESOURCE_KEY = "vasco-cronto-online-activation.platform-not-allowed";

	/**
	 * Generic text for every other failure, so the app is not told which check failed.
	 */
	private static final String INVALID_REQUEST_MESSAGE = "Invalid request";

	@Override
	protected void handleCrontoRequest(HttpServletRequest request,
			HttpServletResponse response,
			ConfigurationContext context,
			Optional<CrontoHandler> crontoHandler) throws IOException {

		// The formatter is chosen before any check so that every failure, including a missing
		// handler, is answered in the format picked for this request.
		CrontoApplicationResponseFormatter formatter = CrontoMobileApplicationFormatterFactory.forRequest(request);
		if (crontoHandler.isEmpty()) {
			LOG.info("Discard request because there is no Cronto self-service configuration available");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}
		// Online activation is only supported by the Vasco handler; any other handler type is
		// rejected.
		if (!(crontoHandler.get() instanceof VascoCrontoHandler)) {
			LOG.info("Discard request because configured cronto handler is not a vasco cronto handler.");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}

		VascoCrontoHandler vascoCrontoHandler = (VascoCrontoHandler) crontoHandler.get();
		// Only a Digipass formatter can write the instance activation response at the end, so
		// other formatters are rejected before any work is done.
		if (!(formatter instanceof DigipassResponseFormatter)) {
			LOG.info("Discard request because Digipass response formatter required.");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}
		DigipassResponseFormatter digipassResponseFormatter = (DigipassResponseFormatter) formatter;
		// Rejects non-POST requests and configurations where online activation is switched off.
		if (!isOnlineActivationEnabled(request, vascoCrontoHandler)) {
			LOG.info("Received unexpected or incomplete Cronto response: the request is ignored");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}
		String deviceCode = request.getParameter(DEVICE_CODE_PARAMETER);
		String serialNumber = request.getParameter(SERIAL_NUMBER_PARAMETER);
		String deviceIdentifier = request.getParameter(DEVICE_IDENTIFIER_PARAMETER);
		// Example: a POST carrying deviceCode and serialNumber but no deviceIdentifier stops here
		// with "Invalid request".
		if (deviceCode == null || serialNumber == null || deviceIdentifier == null) {
			LOG.info("Missing parameters.");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}
		// The serial number is wrapped as a Vasco account id to find its user; a lookup failure
		// yields empty and is reported as no letter found.
		Optional<UserId> userId = getUserIdBySerialNumber(vascoCrontoHandler, serialNumber);

		if (userId.isEmpty()) {
			LOG.info("No letter found for serial number " + LogUtil.logSafeQuote(serialNumber));
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}

		// The limit and letter checks run before the device code is verified, and their failures
		// get translated messages.
		if (vascoCrontoHandler.hasReachedMaxiumNumberOfDevices(userId.get())) {
			LOG.info("User has reached maximum number of devices.");
			formatter.formatErrorResponse(response,
					getTranslatedErrorMessage(request, context, MAX_DEVICES_RESOURCE_KEY));
			return;
		}

		if (!vascoCrontoHandler.hasValidAndUsableLetter(userId.get())) {
			LOG.info("User does not have a valid letter.");
			formatter.formatErrorResponse(response,
					getTranslatedErrorMessage(request, context, INVALID_LETTER_RESOURCE_KEY));
			return;
		}

		// A fresh session bound to the user's letter carries state through the device code,
		// platform and challenge steps below.
		CrontoActivationSession session = CrontoActivationSession.startWithLetter(userId.get());
		// The platform check comes after this step, so it only runs for sessions whose first
		// activation response verified.
		if (!isDeviceCodeValid(vascoCrontoHandler, deviceCode, session)) {
			LOG.info("Device code invalid");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}

		if (!isDevicePlatformAllowed(vascoCrontoHandler, session)) {
			LOG.info("Platform type is not allowed: " + session.getDeviceInfo().getPlatformType());
			formatter.formatErrorResponse(response,
					getTranslatedErrorMessage(request, context, INVALID_PLATFORM_RESOURCE_KEY));
			return;
		}

		// Empty when the challenge could not be created or its token could not be stored; in both
		// cases the app gets the generic error.
		Optional<VascoCrontoActivation2Challenge> activationChallenge2 =
				createActivationChallenge2(vascoCrontoHandler, deviceIdentifier, session);
		if (activationChallenge2.isPresent()) {
			digipassResponseFormatter.formatInstanceActivationResponse(response,
					activationChallenge2.get().getSecureChannelMessage().getMessage());
			// The user trail entry is written only after the challenge response has been written.
			UserTrailLogger.log(userId.get().getValue(), "Successfully initiated online activation for Cronto device with ID "
					+ LogUtil.logSafeQuote(session.getDeviceInfo().getDeviceId().getDisplayId()) + ".");
		} else {
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
		}
	}

	/**
	 * Returns whether the used device platform is allowed for this user's letter.
	 */
	private static boolean isDevicePlatformAllowed(VascoCrontoHandler vascoCrontoHandler,
			CrontoActivationSession session) {
		// The letter is loaded only when the session holds a letter id; without one, the handler
		// decides with an empty letter. A FailureException counts as not allowed.
		try {
			Optional<CrontoLetterToken> letter = session.getLetterId().flatMap(
					letterId -> vascoCrontoHandler.loadLetterById(session.getUserId(), letterId));
			return vascoCrontoHandler.isPlatformAllowed(session.getDeviceInfo(), letter);
		} catch (FailureException e) {
			LOG.error(LogTypes.ILLEGAL_ARGUMENT, "Failed to check validity of used platform: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Attempts to create the second message for the activation challenge. Returns empty if the message could not be
	 * created.
	 */
	private static Optional<VascoCrontoActivation2Challenge> createActivationChallenge2(
			VascoCrontoHandler vascoCrontoHandler, String deviceIdentifier, CrontoActivationSession crontoActivationSession) {
		try {
			// The token is stored only after the challenge is built, and a storage failure also
			// returns empty, so the app never receives a challenge whose token was not stored.
			VascoCrontoActivation2Challenge activationChallenge2 = vascoCrontoHandler
					.createActivationChallenge2(crontoActivationSession);
			vascoCrontoHandler.addOnlineActivationToken(crontoActivationSession,
					activationChallenge2.getSecureChannelMessage().getMessage(), deviceIdentifier);
			return Optional.of(activationChallenge2);
		} catch (PersisterException e) {
			LOG.error(LogTypes.DATABASE_ACCESS, "Failed to create activation challenge 2: " + e.getMessage());
		} catch (RuntimeException e) {
			// Other runtime failures also become an empty result instead of reaching the base
			// handler's 500 response.
			LOG.error(LogTypes.ILLEGAL_ARGUMENT, "Failed to create activation challenge 2: " + e.getMessage());
		}
		return Optional.empty();
	}

	/**
	 * Verify the received activation code.
	 */
	private static boolean isDeviceCodeValid(CrontoHandler crontoHandler, String deviceCode,
			CrontoActivationSession crontoActivationSession) {
		try {
			// The verdict is read back from the session after verification, not from a return
			// value; a FailureException counts as invalid.
			crontoHandler.verifyActivationResponse1(crontoActivationSession, new CrontoOtp(deviceCode));
			return crontoActivationSession.isResponse1Valid();
		} catch (FailureException e) {
			LOG.error(LogTypes.ILLEGAL_ARGUMENT, "Failed to verify activation challenge 1: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Resolves the user owning the account id given by the serial number; a FailureException is
	 * logged and mapped to empty.
	 */
	private static Optional<UserId> getUserIdBySerialNumber(VascoCrontoHandler crontoHandler, String serialNumber) {
		try {
			return Optional.of(UserId.userId(crontoHandler.getVascoCrontoTokenManager()
					.findUserByAccountId(new VascoCrontoAccountId(serialNumber))));
		} catch (FailureException e) {
			LOG.error(LogTypes.DATABASE_ACCESS, "Failed to retrieve user: " + e.getMessage());
			return Optional.empty();
		}
	}

	private static boolean isOnlineActivationEnabled(HttpServletRequest request, VascoCrontoHandler crontoHandler) {
		// The method is checked first, so a GET is rejected even when online activation is
		// enabled.
		if (!ServletUtils.isPOST(request)) {
			LOG.info("Discard request because POST is the only supported method, but got " + request.getMethod());
			return false;
		}
		if (!crontoHandler.isOnlineActivationEnabled()) {
			LOG.info("Discard request because Cronto online activation is not enabled.");
			return false;
		}
		return true;
	}

}
