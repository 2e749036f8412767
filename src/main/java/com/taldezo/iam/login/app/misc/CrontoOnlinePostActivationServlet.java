/*
 * Completes online Cronto activation. The app posts an OTP with the device identifier; the pending
 * online activation token for that identifier is loaded, an activation session is rebuilt from it,
 * and the OTP is verified as the second activation response. On success the device is added, the
 * token is deleted, the event is written to the user trail and the audit log, and a success
 * response is sent; otherwise the formatter writes a generic error. Only FailureException is
 * handled here; other exceptions reach the base handler, which logs them and answers 500.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation2Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoOnlineActivationToken;
import com.taldezo.iam.core.misc.util.vasco.VascoActivation2Challenge;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoApplicationResponseFormatter;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoMobileApplicationFormatterFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

/**
 * Servlet to handle post-activation requests for the CRONTO mobile app.
 */
public final class CrontoOnlinePostActivationServlet extends CrontoAppCommunicationServlet {

	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoOnlinePostActivationServlet.class);

	/**
	 * Both parameters are required; the device identifier uses the same parameter name as in the
	 * instance activation step.
	 */
	private static final String OTP_PARAMETER = "otp";
	private static final String DEV_PARAMETER = "deviceIdentifier";

	private static final String INVALID_REQUEST_MESSAGE = "Invalid request";

	@Override
	protected void handleCrontoRequest(HttpServletRequest request,
			HttpServletResponse response,
			ConfigurationContext context,
			Optional<CrontoHandler> crontoHandler) throws IOException {

		// Chosen first so every failure below, including a missing handler, is answered in the
		// format picked for this request.
		CrontoApplicationResponseFormatter formatter = CrontoMobileApplicationFormatterFactory.forRequest(request);
		if (crontoHandler.isEmpty()) {
			LOG.info("Discard request because there is no Cronto self-service configuration available");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}
		if (!(crontoHandler.get() instanceof VascoCrontoHandler)) {
			LOG.info("Discard request because configured cronto handler is not a vasco cronto handler.");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}

		VascoCrontoHandler vascoCrontoHandler = (VascoCrontoHandler) crontoHandler.get();
		// Rejects the request when online activation is switched off in the Vasco handler.
		if (!isOnlineActivationEnabled(vascoCrontoHandler)) {
			LOG.info("Received unexpected or incomplete Cronto response: the request is ignored");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}
		String otp = request.getParameter(OTP_PARAMETER);
		String deviceIdentifier = request.getParameter(DEV_PARAMETER);
		if (otp == null || deviceIdentifier == null) {
			LOG.info("Device Identifier or OTP missing in request.");
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			return;
		}

		try {
			// The session is rebuilt from the stored activation token rather than kept between
			// requests; a lookup failure raised as FailureException ends in the generic error.
			VascoCrontoOnlineActivationToken activationToken = vascoCrontoHandler.getVascoCrontoTokenManager()
					.retrieveCrontoOnlineActivationByDeviceIdentifier(deviceIdentifier);
			CrontoActivationSession session = getCrontoActivationSessionFromToken(vascoCrontoHandler,
					activationToken);
			// The verdict is recorded on the session and read back on the next line.
			vascoCrontoHandler.verifyActivationResponse2(session, new CrontoOtp(otp));
			if (session.isResponse2Valid()) {
				// Activation was successful
				LOG.info("Challenge validated.");

				// The device is added before the token is deleted, so if adding fails with a
				// FailureException the activation token stays stored.
				vascoCrontoHandler.addActivatedDevice(session, "");

				// Delete online activation token
				vascoCrontoHandler.getVascoCrontoTokenManager().deleteOnlineActivationToken(activationToken);
				String deviceId = session.getDeviceInfo().getDeviceId().getDisplayId();
				UserTrailLogger.log(session.getUserId().getValue(),
						"Successfully completed online activation of Cronto device " + LogUtil.logSafeQuote(deviceId) +
								".");
				AuditLogger.log(getClass(),
						"User " + LogUtil.quote(session.getUserId()) + " activated Cronto device " +
								LogUtil.logSafeQuote(deviceId) +
								" using online activation.");
				formatter.formatSuccessResponse(response);
			} else {
				// A wrong OTP leaves the activation token stored.
				LOG.info("OTP invalid.");
				formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
			}
		} catch (FailureException e) {
			LOG.error(LogTypes.ILLEGAL_ARGUMENT,
					"Failure while verifying response message 2 failed: " + e.getMessage());
			formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
		}
	}

	/**
	 * Rebuilds a session for the token's user from the device info and the second challenge, whose
	 * secure channel message is recreated from the token's stored challenge.
	 */
	private static CrontoActivationSession getCrontoActivationSessionFromToken(VascoCrontoHandler vascoCrontoHandler,
			VascoCrontoOnlineActivationToken activationToken) {
		VascoCrontoDeviceInfo deviceInfo = getVascoCrontoDeviceInfoFromToken(vascoCrontoHandler, activationToken);
		VascoCrontoActivation2Challenge vascoCrontoActivation2Challenge = new VascoCrontoActivation2Challenge(
				SecureChannelMessage.secureChannelMessage(activationToken.getChallenge()));

		return CrontoActivationSession
				.restoreSession(activationToken.getUserId(), deviceInfo, vascoCrontoActivation2Challenge);
	}

	private static VascoCrontoDeviceInfo getVascoCrontoDeviceInfoFromToken(VascoCrontoHandler vch,
			VascoCrontoOnlineActivationToken activationToken) {
		// The device info starts from the token's account id and platform code; the OTP blob and
		// the sequence number are added only when the token has them.
		VascoCrontoDeviceInfo deviceInfo = new VascoCrontoDeviceInfo("idDuringActivation",
				activationToken.getAccountId().getId(), activationToken.getPlatformCode());

		// Both blobs are decrypted through the Vasco handler and wrapped with the token's crypto
		// application index.
		if (activationToken.getOtpBlob() != null) {
			deviceInfo.setOtpBlob(Optional.of(new VascoActivation2Challenge.VascoBlob(
					vch.getVascoHandler().decryptBlobData(activationToken.getOtpBlob()), "serial",
					activationToken.getCryptoApplIndex())));
		}

		if (activationToken.getDeviceId().getSequenceNum().isPresent()) {
			deviceInfo.setSequenceNum(activationToken.getDeviceId().getSequenceNum().get());
		} else {
			LOG.info("No sequence number found.");
		}

		// The secure channel blob is always set, from the decrypted data of the underlying token.
		deviceInfo.setSecureChannelBlob(new VascoActivation2Challenge.VascoBlob(
				vch.getVascoHandler().decryptBlobData(activationToken.getDelegate().getTokenData()), "serial",
				activationToken.getCryptoApplIndex()));

		return deviceInfo;
	}

	private static boolean isOnlineActivationEnabled(VascoCrontoHandler crontoHandler) {
		if (!crontoHandler.isOnlineActivationEnabled()) {
			LOG.info("Discard request because Cronto online activation is not enabled.");
			return false;
		}
		return true;
	}

}
