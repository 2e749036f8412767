package com.taldezo.iam.login.application.service.mtan;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeString;
import static com.taldezo.iam.common.api.domain.model.otp.Otp.otp;
import static com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy.equalityStrategy;
import static com.taldezo.iam.common.domain.model.otp.NonExpiringOneTimePassword.nonExpiringOneTimeCode;
import static com.taldezo.iam.common.domain.service.exception.FeatureDisabledException.checkOptionalPresent;
import static java.lang.String.format;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.data.OptionalBoolean;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext.ExternalizationContextContent;
import com.taldezo.iam.common.domain.model.otp.NonExpiringOneTimePassword;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.common.domain.service.externalization.ExternalizationService;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.MtanChoiceToken;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokens;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.login.application.configuration.mtan.PhoneNumberChangeSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

public class MtanSelfManagementService {

	static final String OTP_KEY = "otp";
	static final String MTAN_ID_KEY = "mtan-id";
	static final String NEW_PHONE_NUMBER_KEY = "new-phone-number";
	static final String OLD_PHONE_NUMBER_KEY = "old-phone-number";
	private final MtanTokenManagementSettings settings;
	private final SigningLogger signingLogger;
	private final ExternalizationService externalizationService;
	private final Provider<MtanMessageProvider> messageProvider;


	@Inject
	@Builder
	public MtanSelfManagementService(MtanTokenManagementSettings settings, SigningLogger signingLogger, ExternalizationService externalizationService,
									 Provider<MtanMessageProvider> messageProvider) {
		this.settings = settings;
		this.signingLogger = signingLogger;
		this.externalizationService = externalizationService;
		this.messageProvider = messageProvider;
	}

	/**
	 * Get a list of all mTAN tokens in the user's account.
	 *
	 * @param userId the ID of the affected user
	 * @return a list of all mTAN tokens
	 */
	public List<MtanChoiceToken> getMtanTokens(UserId userId) {
		return settings.mtanTokens().createChoicesForManagement(userId);
	}

	/**
	 * Update the data associated with an mTAN token.
	 *
	 * @param update the data to change
	 * @return the updated choice
	 * @throws EntityNotFoundException if the mTAN token does not exist
	 */
	public MtanChoiceToken updateMtanTokenData(MtanItemUpdate update) {
		// Throws EntityNotFoundException before anything is changed if the item does not exist.
		MtanItem existingItem = failUnlessItemExists(update.getUserId(), update.getMtanTokenId());
		// Label and flash fields that are absent from the update keep their current values.
		existingItem.setLabel(update.getLabel().orElse(existingItem.getLabel()));
		existingItem.setSendSmsAsFlash(update.getFlash().orElse(existingItem.getSendSmsAsFlash()));
		settings.mtanTokens().store(update.getUserId(), existingItem);
		// Re-read after storing so the returned choice reflects the persisted state.
		return settings.mtanTokens().findMtanTokenChoice(update.getUserId(), update.getMtanTokenId()).orElseThrow();
	}

	/**
	 * Validate whether a phone number change is possible.
	 *
	 * @param change data structure containing the number change request
	 * @return a validation result
	 */
	public ValidationResult validate(MtanNumberChange change) {
		checkOptionalPresent(settings.phoneNumberChangeSettings(), "Phone number change is disabled.");
		return settings.numberChangeValidator().validate(change);
	}

	/**
	 * Start an update to change the phone number of an mTAN item by sending a confirmation OTP to the new number.
	 * The returned instance contains the OTP as well as some supporting content that should also be verified later on.
	 *
	 * @param change the phone number update to change the specified item to
	 * @return the external context containing necessary data to continue the OTP verification
	 * @throws ViolationException      if the desired phone number change is not allowed
	 * @throws FeatureDisabledException if phone number changes are disabled
	 */
	public ExternalizationContext startPhoneNumberChange(MtanNumberChange change) {
		// Every phone number change path first requires phone number change settings; an empty
		// Optional makes this throw FeatureDisabledException, so disabling the feature also blocks
		// changes already started.
		PhoneNumberChangeSettings changeSettings = checkOptionalPresent(settings.phoneNumberChangeSettings(), "Phone number change is disabled.");
		ViolationException.checkTrue(validate(change).isValid(), "The phone number to change to is invalid");

		// The number is normalized once here, so the SMS recipient and the value stored in the
		// context are the same string.
		String newNumber = normalizePhoneNumber(change.newPhoneNumber());
		OneTimePassword otp = settings.otpFactory().createNonExpiringOneTimePassword();
		// The OTP goes out before the context exists, so a failure in the steps below can leave an
		// SMS sent with no context to verify it against.
		sendOtp(newNumber, otp.value());

		MtanTokens tokens = settings.mtanTokens();
		MtanItem mtanItem = tokens.getMtanToken(change.userId(), change.mtanId());
		// The context carries everything verification later compares: the OTP, the item ID and the
		// item's current number. Its expiry is now plus the configured validity duration, which
		// bounds how long the non-expiring code can be used.
		ExternalizationContextContent content = ExternalizationContextContent.builder()
				.userId(change.userId().getValue())
				.expirationDate(LocalDateHelper.toDate(LocalDateTime.now().plus(changeSettings.getValidityDuration())))
				.value(OTP_KEY, otp.value().rawValue())
				.value(NEW_PHONE_NUMBER_KEY, newNumber)
				.value(OLD_PHONE_NUMBER_KEY, mtanItem.getMobilePhoneNumber())
				.value(MTAN_ID_KEY, change.mtanId())
				.build();
		// The item still has its old number here, so the masked number in this log entry is the
		// old one.
		signingLogger.log("Started phone number update for mTAN item %s of user '%s'", toMaskedNumber(change.userId(), change.mtanId()),
				change.userId());
		// An empty result from the externalization service surfaces as NoSuchElementException, not
		// as a ViolationException.
		return externalizationService.create(content).orElseThrow();
	}

	/**
	 * Check whether the OTP sent for a phone number change is valid, including whether all relevant context values match.
	 *
	 * @param verification data used for verification
	 * @return whether the verification data matches the stored data for a phone number change
	 */
	public boolean isValid(MtanNumberChangeVerification verification) {
		Optional<ExternalizationContextContent> content = externalizationService.verify(verification.context());
		return isValid(verification, content);
	}

	/**
	 * Apply a phone number change created via {@link #startPhoneNumberChange(MtanNumberChange)}:
	 * Check the given OTP and store the new phone number.
	 *
	 * @param verification data used for verification
	 */
	public void applyPhoneNumberChange(MtanNumberChangeVerification verification) {
		checkOptionalPresent(settings.phoneNumberChangeSettings(), "Phone number change is disabled.");
		// The context is verified again instead of trusting an earlier isValid call, so the number
		// is applied only if all checks pass in this same call.
		Optional<ExternalizationContextContent> content = externalizationService.verify(verification.context());
		if (!isValid(verification, content)) {
			throw new ViolationException("The verification for the mTAN phone number change has failed.");
		}

		String newPhoneNumber = content.orElseThrow().getValues().get(NEW_PHONE_NUMBER_KEY);
		MtanItem existingItem = failUnlessItemExists(verification.userId, verification.mtanId);
		// The stored value was already normalized when the change started; normalizing again keeps
		// stored numbers in one format.
		existingItem.setMobilePhoneNumber(normalizePhoneNumber(newPhoneNumber));

		settings.mtanTokens().store(verification.userId(), existingItem);
		// Logged after storing, so the masked number is the new one.
		signingLogger.log("Changed phone number for user '%s' to '%s'", verification.userId(), toMaskedNumber(verification.userId(), verification.mtanId()));
	}


	/**
	 * The checks run in this order and stop at the first failure, logging one reason per failure:
	 * the context is verified, the item ID matches, the OTP is correct, and the item still has the
	 * number recorded at start. The last check rejects a change if the item's number was modified
	 * in between.
	 */
	private boolean isValid(MtanNumberChangeVerification verification, Optional<ExternalizationContextContent> contextContent) {
		if (contextContent.isEmpty()) {
			signingLogger.log("Failed to verify the mTAN phone number change context for user '%s'", verification.userId());
			return false;
		}

		ExternalizationContextContent content = contextContent.get();
		String mtanId = content.getValues().get(MTAN_ID_KEY);
		if (!mtanId.equals(verification.mtanId())) {
			signingLogger.log("The verification context does not match the mTAN item ID from the request '%s'",
					toMaskedNumber(verification.userId, verification.mtanId));
			return false;
		}

		NonExpiringOneTimePassword otp = nonExpiringOneTimeCode(otp(content.getValues().get(OTP_KEY)));
		if (!verifyOtp(otp, verification.inputOtp)) {
			signingLogger.log("The OTP for the mTAN number change for user '%s' was incorrect", verification.userId());
			return false;
		}

		MtanItem mtanItem = settings.mtanTokens().getMtanToken(verification.userId(), verification.mtanId());
		String oldPhoneNumber = content.getValues().get(OLD_PHONE_NUMBER_KEY);
		if (!oldPhoneNumber.equals(mtanItem.getMobilePhoneNumber())) {
			signingLogger.log("The mTAN item's phone number does not match the old number in the context for user '%s'", verification.userId());
			return false;
		}

		return true;
	}

	private boolean verifyOtp(NonExpiringOneTimePassword otp, UnverifiedOtp inputOtp) {
		// The equality strategy receives the negation of otpCaseSensitive.
		return switch (otp.verify(inputOtp, equalityStrategy(!settings.otpCaseSensitive()))) {
			// A non-expiring code should never report EXPIRED, so this case is treated as an
			// internal failure rather than a wrong OTP.
			case EXPIRED -> throw new FailureException("Unexpected result for a non-expiring one-time code");
			case WRONG_VALUE -> false;
			case SUCCESS -> true;
		};
	}

	/**
	 * Falls back to the raw item ID when the item cannot be found, so logging never fails for
	 * unknown IDs.
	 */
	private String toMaskedNumber(UserId userId, String id) {
		Optional<MtanItem> number = settings.mtanTokens().findMtanToken(userId, id);
		return number.isPresent() ? settings.phoneNumberService.maskPhoneNumber(number.get().getMobilePhoneNumber()) : "(mTAN item " + id + ")";
	}

	private void sendOtp(String phoneNumber, Otp otp) {
		String message = messageProvider.get().generateMtanMessage();
		Sms sms = settings.smsFactory().createSmsFor(otp, phoneNumber, message);
		settings.smsService().send(sms);
	}

	private MtanItem failUnlessItemExists(UserId userId, String mtanId) {
		Optional<MtanItem> existingItem = settings.mtanTokens().findMtanToken(userId, mtanId);
		return existingItem.orElseThrow(
				() -> new EntityNotFoundException(format("No mTAN item with ID '%s' found for user '%s'", logSafeString(mtanId), userId.getValue())));
	}

	private String normalizePhoneNumber(String phoneNumber) {
		return settings.phoneNumberService().normalizePhoneNumber(phoneNumber);
	}

	@Builder
	@Value
	@Accessors(fluent = true)
	public static class MtanTokenManagementSettings {

		@NonNull
		MtanTokens mtanTokens;
		@NonNull
		PhoneNumberService phoneNumberService;
		@NonNull
		OneTimePasswordFactory otpFactory;
		@NonNull
		Boolean otpCaseSensitive;
		@NonNull
		SmsService smsService;
		@NonNull
		MtanSmsFactory smsFactory;
		@NonNull
		Validator<MtanNumberChange> numberChangeValidator;
		/**
		 * An empty Optional means phone number changes are disabled.
		 */
		@NonNull
		Optional<PhoneNumberChangeSettings> phoneNumberChangeSettings;

	}

	@Builder
	@Value
	@Accessors(fluent = true)
	public static class MtanNumberChange {

		@NonNull
		UserId userId;
		@NonNull
		String mtanId;
		@NonNull
		String newPhoneNumber;

	}

	@Builder
	@Value
	@Accessors(fluent = true)
	public static class MtanNumberChangeVerification {

		@NonNull
		UserId userId;
		@NonNull
		String mtanId;
		@NonNull
		UnverifiedOtp inputOtp;
		@NonNull
		ExternalizationContext context;

	}

	/**
	 * An update operation to change an mTAN item.
	 * <p>Both {@link #getLabel()} and {@link #getFlash()} are optional, so the according values are only changed
	 * if present in the request.</p>
	 */
	@Getter
	@AllArgsConstructor
	@Builder(toBuilder = true)
	public static final class MtanItemUpdate {

		private UserId userId;
		private String mtanTokenId;
		private final OptionalString label;
		private final OptionalBoolean flash;

		// starts from an instance whose label and flash are unset
		public static MtanItemUpdateBuilder builder() {
			return new MtanItemUpdate().toBuilder();
		}

		private MtanItemUpdate() {
			label = OptionalString.none();
			flash = OptionalBoolean.none();
		}

	}

}
