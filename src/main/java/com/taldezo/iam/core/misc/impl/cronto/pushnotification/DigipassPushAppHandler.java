/*
 * Plugin that runs push notifications for one kind of mobile app by passing work to a
 * crontoHandler and a push registration helper. Push ids are parsed from HTTP requests and stored
 * through pushRegistration, push-ready devices come from the handler's device list, and
 * online-transaction responses are written back through the handler's token manager. When the
 * plugin is built through the no-argument constructor, initialize must run before the device,
 * registration or response methods, because until then vascoCrontoHandler and pushRegistration are
 * null. The notification factory is built from the configured action id, both in the builder
 * constructor and again after configuration activation.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationIdRequest;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationSender;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.DigipassPushNotificationFactory;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoPushRegistration;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(description = "Handles push messages to a Digipass (or compatible) app.")
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor(force = true)
public class DigipassPushAppHandler implements PushAppHandlerConfig {

	/**
	 * Written to only when a device is dropped from the push-enabled list for lacking an OTP
	 * token.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(DigipassPushAppHandler.class);

	/**
	 * Required plugin reference, handed out unchanged by getPushNotificationSender.
	 */
	@PluginProperty(description = "Plugin responsible for sending Cronto push notifications.", optional = false)
	CrontoPushNotificationSender pushNotificationSender;

	/**
	 * Read only when building the notification factory, so changing it has no effect until the
	 * factory is rebuilt.
	 */
	@StringProperty(
			description = "The identifier of the transaction data signing notification action configured on the mobile devices." ,
			optional = true,
			defaultValue = "airlockIamPushTransaction")
	String transactionDataSigningNotificationActionId;

	/**
	 * Stays null after the no-argument constructor until instantiateFactories runs.
	 */
	@Getter
	DigipassPushNotificationFactory pushNotificationFactory;

	VascoCrontoPushRegistration pushRegistration;

	VascoCrontoHandler vascoCrontoHandler;

	/**
	 * Sets every dependency directly, so an instance built this way can be used without calling
	 * initialize.
	 */
	@Builder
	public DigipassPushAppHandler(CrontoPushNotificationSender pushNotificationSender,
			String transactionDataSigningNotificationActionId, VascoCrontoHandler crontoHandler,
			VascoCrontoPushRegistration pushRegistration) {
		this.pushNotificationSender = pushNotificationSender;
		this.transactionDataSigningNotificationActionId = transactionDataSigningNotificationActionId;
		this.pushRegistration = pushRegistration;
		this.vascoCrontoHandler = crontoHandler;
		this.pushNotificationFactory = new DigipassPushNotificationFactory(transactionDataSigningNotificationActionId);
	}

	/**
	 * Runs once the configured properties are in place, so the factory is built with the
	 * configured action id rather than the null the forced no-argument constructor leaves behind.
	 */
	@AfterConfigActivation
	void instantiateFactories() {
		this.pushNotificationFactory = new DigipassPushNotificationFactory(this.transactionDataSigningNotificationActionId);
	}

	/**
	 * Replaces any handler given to the builder and creates a new registration bound to the same
	 * handler, so both stay consistent.
	 */
	@Override
	public void initialize(VascoCrontoHandler crontoHandler) {
		this.vascoCrontoHandler = crontoHandler;
		this.pushRegistration = new VascoCrontoPushRegistration(crontoHandler);
	}

	@Override
	public CrontoPushNotificationSender getPushNotificationSender() {
		return this.pushNotificationSender;
	}

	@Override
	public boolean supportsScanAndLogin() {
		return true;
	}

	/**
	 * This app type never offers manual push activation.
	 */
	@Override
	public boolean canPushBeManuallyActivated(CrontoDeviceToken deviceToken) {
		return false;
	}

	/**
	 * True only for a non-hardware device whose push is not yet allowed. For example, a software
	 * device with push disallowed gives true, and a hardware device gives false whatever its flag.
	 */
	@Override
	public boolean canPushBeAllowed(CrontoDeviceToken deviceToken) {
		return !deviceToken.isHardwareDevice() && !deviceToken.isPushNotificationAllowed();
	}

	/**
	 * The OTP lookup filter runs last, so the lookup and its log happen only for devices that are
	 * active and able to receive push. If no device passes, the result is an empty list.
	 */
	@Override
	public List<CrontoDeviceToken> getPushEnabledDevices(UserId userId) {
		return this.vascoCrontoHandler.getAllDevicesForUser(userId).stream()
				.filter(Token::isActive)
				.filter(CrontoDeviceToken::canReceivePushNotification)
				.filter(this::hasCorrespondingOtpToken)
				.toList();
	}

	@Override
	public Optional<CrontoPushNotificationIdRequest> parsePushNotificationIdRequest(HttpServletRequest request) throws PersisterException {
		return this.pushRegistration.parseDigpassPushNotificationIdRequest(request);
	}

	@Override
	public void registerPushNotificationId(CrontoDeviceToken device, String pushNotificationId) throws PersisterException {
		this.pushRegistration.registerPushNotificationId(device, pushNotificationId);
	}


	/**
	 * Looks up an OTP token whose serial equals the device's internal id. A missing token is
	 * logged and the device is excluded.
	 */
	private boolean hasCorrespondingOtpToken(CrontoDeviceToken device) {
		Optional<VascoToken> otpToken = this.vascoCrontoHandler.getVascoCrontoTokenManager().retrieveVascoOtpTokenBySerialId(device.getDeviceId().getInternalId());
		if (otpToken.isEmpty()) {
			LOG.info("Cronto " + device.getDeviceInformation() + " cannot be used for push because no corresponding OTP (response_only) token has been stored.");
		}
		return otpToken.isPresent();
	}

	/**
	 * An empty result means the challenge is sent without conversion.
	 */
	@Override
	public Optional<CrontoChallenge> convertToTransactionIdChallenge(CrontoChallenge challenge, CrontoChallengeToken challengeToken) {
		// No-op
		return Optional.empty();
	}

	/**
	 * Any other transaction type is rejected with a FailureException. A null response fails the
	 * instanceof test and is rejected the same way.
	 */
	@Override
	public void updateChallengeTokenWithResponse(CrontoOnlineTransaction response) {
		if ( !(response instanceof VascoCrontoOnlineTransaction) ) {
			throw new FailureException("Response is of wrong type");
		}
		this.vascoCrontoHandler.getVascoCrontoTokenManager().updateChallengeTokenWithResponse((VascoCrontoOnlineTransaction) response);
	}

}
