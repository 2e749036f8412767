/*
 * Handles an administrator's management of a user's mTAN items, which are SMS-bound tokens, and of
 * the user's IAK. Operations read and write items through one MtanTokenRepository. Phone numbers
 * are normalized by PhoneNumberService before they are stored or compared. Changes to an item are
 * written to the signing logger, registrations, number changes and deletions are published through
 * the event factory, and SMS messages go out through the named SmsService. An OTP is created only
 * when an SMS template contains the token placeholder, and callers later pass the returned
 * verification context back to verifyOtp. IAK ordering and cancelling are handed to an order
 * service that shares the same repository.
 */
package com.taldezo.iam.admin.application.service.token.mtan;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.mtan.MtanTokenController;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.data.OptionalBoolean;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.common.application.service.token.mtan.MtanTokenOrderService;
import com.taldezo.iam.common.domain.model.mtan.Iak;
import com.taldezo.iam.common.domain.model.mtan.MtanItemBackedIak;
import com.taldezo.iam.common.domain.model.mtan.MtanItemView;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenEventFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordVerificationContext;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.model.sms.Sms.SmsBuilder;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.model.token.mtan.MtanTokenRepository;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.base.api.domain.model.validation.GenericError.WRONG_FORMAT;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.singleError;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber.phoneNumber;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;
import static org.apache.commons.lang3.Strings.CS;

/**
 * One instance is bound to one CurrentAdministrator, whose name goes into created items, the
 * default repository and the audit log messages.
 */
public class MtanTokenService {

  private static final ELogger LOG = ELoggerFactory.getLogger(MtanTokenService.class);

  /**
   * Placeholder in SMS templates and texts; every occurrence is replaced by the raw OTP value, and
   * a text without it causes no OTP to be created.
   */
  private static final String TOKEN_VARIABLE = "$TOKEN$";

  /**
   * Qualifier that picks which SmsService implementation is injected into the constructor.
   */
  public static final String MTAN_SMS_SERVICE_NAME = "MtanSmsService";

  private final MtanSettings mtanSettings;
  private final SmsService smsService;
  private final OneTimePasswordService oneTimePasswordService;
  private final PhoneNumberService phoneNumberService;
  private final MtanTokenController tokenController;
  private final CurrentAdministrator administrator;
  private final SigningLogger signingLogger;
  private final MtanTokenRepository repository;
  private final MtanTokenOrderService mtanTokenOrderService;
  /**
   * A Provider, so the event factory is looked up on each publish through get() rather than once
   * at construction.
   */
  private final Provider<MtanTokenEventFactory> eventFactory;

  @Inject
  @Builder
  public MtanTokenService(
      MtanSettings mtanSettings,
      @Named(MTAN_SMS_SERVICE_NAME) SmsService smsService,
      OneTimePasswordService oneTimePasswordService,
      PhoneNumberService phoneNumberService,
      MtanTokenController tokenController,
      CurrentAdministrator administrator,
      SigningLogger signingLogger,
      MtanTokenRepository repository,
      Provider<MtanTokenEventFactory> eventFactory) {
    this.mtanSettings = mtanSettings;
    this.smsService = smsService;
    this.oneTimePasswordService = oneTimePasswordService;
    this.phoneNumberService = phoneNumberService;
    this.tokenController = tokenController;
    this.administrator = administrator;
    this.signingLogger = signingLogger;
    this.eventFactory = eventFactory;
    // A null repository (e.g. one left unset on the builder) is replaced by one built from the
    // mTAN handler and controller settings. This must run before the order service below is
    // handed this.repository.
    this.repository = Objects.requireNonNullElseGet(repository,
        () -> new MtanTokenRepository(administrator.getName(),
            mtanSettings.getMtanHandler(),
            tokenController.getSecretLetterRenderer(),
            tokenController.getDeletePropertiesWithCredential(),
            new CommonMtanTokenRepository(mtanSettings.getMtanHandler())));
    // The order service gets the repository chosen above, so IAK orders and the rest of this
    // service work on the same store.
    this.mtanTokenOrderService = new MtanTokenOrderService(this.signingLogger, this.repository);
  }

  /**
   * Each stored item is turned into a view, in the order the repository returns them.
   */
  public Collection<MtanItemView> retrieveMtanItems(UserId userId) {
    return repository.getMtanTokens(userId).stream()
        .map(this::createViewOf)
        .collect(Collectors.toList());
  }

  /**
   * Empty when the repository has no item with this ID for the user.
   */
  public Optional<MtanItemView> retrieveMtanItem(UserId userId, String mtanNumberId) {
    return createOptionalViewOf(repository.getMtanToken(userId, mtanNumberId));
  }

  /**
   * The token count limit is checked before any item is created, so a full user gets
   * TokenCountLimitException and nothing is stored. Any MtanHandlerException from the handler is
   * audit-logged and rethrown as FailureException.
   */
  public AlteredPhoneNumberResult addMtanItem(MtanItemParams params)
      throws TokenCountLimitException, ViolationException {
    checkNotNull(params);
    try {
      if (!repository.canAddMtanToken(params.getUserId())) {
        signingLogger.log("Could not add mTAN item because token count limit is reached for user \"%s\"", params.getUserId());
        throw new TokenCountLimitException();
      }
      final MtanItem mtanItem = mtanHandler().createMtanItem(params.getUserId().getValue(), administrator.getName());
      // Flash and label values are dropped without error when the item or handler does not support
      // them.
      if (params.getFlash().hasValue() && mtanItem.isSendSmsAsFlashConfigurable()) {
        mtanItem.setSendSmsAsFlash(params.getFlash().value());
      }
      if (params.getLabel().hasValue() && mtanHandler().supportsLabel()) {
        mtanItem.setLabel(params.getLabel().value());
      }
      // A phone number that is present but empty counts as absent: the item is stored with no
      // number, no event is published and no OTP is sent.
      if (!params.getPhoneNumber().hasValue() || StringUtils.isEmpty(params.getPhoneNumber().value())) {
        signingLogger.log("Added mTAN item to user \"%s\"", params.getUserId());
        repository.store(params.getUserId(), mtanItem);
        // The view is read back from the repository after storing, so it shows the persisted
        // state; orElseThrow relies on the item being readable right after store.
        return AlteredPhoneNumberResult.noNumberChange(
            createViewOf(repository.getMtanToken(params.getUserId(), mtanItem.getId()).orElseThrow()),
            MtanDataChanges.noChange());
      }
      return registerPhoneNumber(mtanItem, params.getPhoneNumber().value(), params.getUserId());
    } catch (MtanHandlerException e) {
      signingLogger.log("Service failure while adding an mTAN item for user \"%s\"", params.getUserId());
      throw new FailureException("Error while adding MtanItem", e);
    }
  }

  /**
   * Normalizes and stores the number first, then audit-logs it masked, publishes the registered
   * event, and may send an OTP SMS. If the SMS send throws, the number is already stored and the
   * event already published. The result carries the OTP verification context only when an OTP was
   * created.
   */
  private AlteredPhoneNumberResult registerPhoneNumber(MtanItem mtanItem, String newNumber, UserId userId) {
    String normalizedNumber = normalizePhoneNumber(newNumber);
    mtanItem.setMobilePhoneNumber(normalizedNumber);
    repository.store(userId, mtanItem);
    final String logMessage = getRegisterNumberLogMessage(normalizedNumber);
    signingLogger.log(logMessage + " for user " + quote(userId) + ".");
    publishMtanTokenRegistered(mtanItem, userId);
    Optional<OneTimePassword> oneTimePassword = sendOtpToNewNumberIfConfigured(normalizedNumber);
    Optional<OneTimePasswordVerificationContext> otpVerification = oneTimePassword
        .map(OneTimePassword::value)
        .map(oneTimePasswordService::createVerificationContext);
    return AlteredPhoneNumberResult.builder()
        .oneTimePassword(otpVerification)
        .mtanItem(createViewOf(repository.getMtanToken(userId, mtanItem.getId()).orElseThrow()))
        .logMessage(Optional.of(logMessage))
        .build();
  }

  /**
   * Builds the event's PhoneNumber from the number now on the item, passed through normalization
   * again.
   */
  private void publishMtanTokenRegistered(MtanItem mtanItem, UserId userId) {
    PhoneNumber normalizedNewPhoneNumber = phoneNumber(normalizePhoneNumber(mtanItem.getMobilePhoneNumber()));
    eventFactory.get().publishMtanTokenRegisteredEvent(userId, mtanItem.getMtanNumberId(), normalizedNewPhoneNumber);
  }

  /**
   * Returns empty when the item does not exist. Flash and label are updated and stored only when
   * they differ from the stored values. Objects.equals allows a null stored flash flag, and the
   * case-sensitive label compare treats "Work" and "work" as different. When a non-empty phone
   * number is given, the result comes from registration or number change and its log message is
   * about the number only.
   */
  public Optional<AlteredPhoneNumberResult> updateMtanItem(MtanItemParams params) {
    checkNotNull(params);
    Optional<MtanItem> storedItem = repository.getMtanToken(params.getUserId(), params.getMtanNumberId());
    if (storedItem.isEmpty()) {
      return Optional.empty();
    }
    MtanItem item = storedItem.get();
    MtanDataChanges mtanDataChanges = new MtanDataChanges();
    if (params.getFlash().hasValue() && item.isSendSmsAsFlashConfigurable() &&
        !Objects.equals(params.getFlash().value(), item.getSendSmsAsFlash())) {
      item.setSendSmsAsFlash(params.getFlash().value());
      mtanDataChanges.setFlashUpdated(true);
    }
    if (params.getLabel().hasValue() && mtanHandler().supportsLabel() &&
        !CS.equals(params.getLabel().value(), item.getLabel())) {
      item.setLabel(params.getLabel().value());
      mtanDataChanges.setLabelUpdated(true);
    }
    if (mtanDataChanges.hasChanges()) {
      signingLogger.log("Updated mTAN item with ID \"%s\" for user \"%s\"", params.getMtanNumberId(), params.getUserId());
      repository.store(params.getUserId(), item);
    }
    // An item with no number yet is registered, which sends no old-number notification and
    // publishes a registered event; an item with a number goes through changePhoneNumber.
    if (params.getPhoneNumber().hasValue() && !StringUtils.isEmpty(params.getPhoneNumber().value())) {
      if (StringUtils.isEmpty(item.getMobilePhoneNumber())) {
        return Optional.of(registerPhoneNumber(item, params.getPhoneNumber().value(), params.getUserId()));
      }
      return Optional.of(changePhoneNumber(ChangePhoneNumberParams.builder()
          .mtanNumberId(params.getMtanNumberId())
          .newPhoneNumber(params.getPhoneNumber().value())
          .userId(params.getUserId()).build()));
    } else {
      // Re-reads the item so the returned view matches what the repository holds after the
      // optional store above.
      item = repository.getMtanToken(params.getUserId(), params.getMtanNumberId()).orElseThrow();
      return Optional.of(AlteredPhoneNumberResult.noNumberChange(createViewOf(item), mtanDataChanges));
    }
  }


  /**
   * An unknown item is audit-logged and rejected with ViolationException. Two inputs that the
   * phone number service normalizes to the same string count as no change: nothing is stored, sent
   * or published. Otherwise the steps run in order: store, optional OTP SMS to the new number,
   * optional notice to the old number, changed event, audit log. A failing send therefore skips
   * the event and the audit entry but leaves the new number stored.
   */
  public AlteredPhoneNumberResult changePhoneNumber(ChangePhoneNumberParams params) {
    Optional<MtanItem> mtanItem = repository.getMtanToken(params.getUserId(), params.getMtanNumberId());
    if (mtanItem.isEmpty()) {
      signingLogger.log("Service failure while changing phone number of mTAN item \"%s\" for user \"%s\", mTAN item does not exist.",
          params.mtanNumberId, params.userId);
      throw new ViolationException(format("MtanItem '%s' does not exist", params.getMtanNumberId()));
    }

    String oldPhoneNumberNormalized = normalizePhoneNumber(mtanItem.get().getMobilePhoneNumber());
    String newPhoneNumberNormalized = normalizePhoneNumber(params.getNewPhoneNumber());
    // Comparison is on normalized, case-sensitive strings, so formatting differences that
    // normalization removes do not trigger a change.
    if (CS.equals(oldPhoneNumberNormalized, newPhoneNumberNormalized)) {
      return AlteredPhoneNumberResult.noNumberChange(createViewOf(mtanItem.get()),
          MtanDataChanges.noChange());
    }

    mtanItem.get().setMobilePhoneNumber(newPhoneNumberNormalized);
    repository.store(params.getUserId(), mtanItem.get());

    String logMessage = getNumberChangeLogMessage(oldPhoneNumberNormalized, newPhoneNumberNormalized);
    Optional<OneTimePassword> oneTimePassword = sendOtpToNewNumberIfConfigured(newPhoneNumberNormalized);
    Optional<OneTimePasswordVerificationContext> otpVerification = oneTimePassword
        .map(OneTimePassword::value)
        .map(oneTimePasswordService::createVerificationContext);

    sendNotificationToOldNumber(oldPhoneNumberNormalized, newPhoneNumberNormalized);
    publishMtanTokenPhoneNumberChanged(params.getUserId(), mtanItem.get().getMtanNumberId(),
        phoneNumber(oldPhoneNumberNormalized), phoneNumber(newPhoneNumberNormalized));
    signingLogger.log(logMessage + " for user " + quote(params.userId) + ".");
    return AlteredPhoneNumberResult.builder()
        .oneTimePassword(otpVerification)
        .mtanItem(createViewOf(mtanItem.get()))
        .logMessage(Optional.of(logMessage))
        .build();
  }


  /**
   * Passes both numbers, already normalized and wrapped, to the event factory resolved from the
   * Provider.
   */
  private void publishMtanTokenPhoneNumberChanged(UserId userId, MtanNumberId mtanNumberId,
                                                  PhoneNumber oldPhoneNumberNormalized,
                                                  PhoneNumber newPhoneNumberNormalized) {
    eventFactory.get().publishMtanNumberChangedEvent(userId, mtanNumberId, oldPhoneNumberNormalized,
        newPhoneNumberNormalized);
  }


  /**
   * The audit text holds only masked forms of both numbers, never the raw values.
   */
  private String getNumberChangeLogMessage(String oldNumber, String newNumber) {
    return "Administrator " + quote(administrator.getName()) +
        " changed mobile phone number from " + quote(phoneNumberService.maskPhoneNumber(oldNumber)) +
        " to " + quote(phoneNumberService.maskPhoneNumber(newNumber));
  }

  /**
   * Uses the same masking as the number-change message.
   */
  private String getRegisterNumberLogMessage(String newNumber) {
    return "Administrator " + quote(administrator.getName()) +
        " registered mobile phone number " + quote(phoneNumberService.maskPhoneNumber(newNumber));
  }

  /**
   * Returns empty and sends nothing when new-number notification is disabled. When enabled, an SMS
   * is always sent, but an OTP is created only when the template contains the placeholder. For
   * example, the template "Code: $TOKEN$" becomes "Code: " followed by the OTP's raw value. Flash
   * comes from the global setting, not from the item's own flag.
   */
  private Optional<OneTimePassword> sendOtpToNewNumberIfConfigured(String newPhoneNumber) {
    if (!mtanSettings.isNotifyNewNumber()) {
      return Optional.empty();
    }

    String message = mtanSettings.getNotificationSmsTemplate();
    Optional<OneTimePassword> otp = Optional.empty();
    if (CS.contains(message, TOKEN_VARIABLE)) {
      otp = Optional.of(oneTimePasswordService.create());
      message = message.replace(TOKEN_VARIABLE, otp.get().value().rawValue());
    }
    Sms sms = Sms.builder()
        .originator(mtanSettings.getOriginatorName())
        .phoneNumber(newPhoneNumber)
        .message(message)
        .flashMessage(mtanSettings.isUseFlashMessages())
        .build();
    smsService.send(sms);
    return otp;
  }

  /**
   * Sends only when a notify-old-number template is configured. $OLDNUMBER$ and $NEWNUMBER$ are
   * filled with the normalized, unmasked numbers, and the SMS goes to the old number.
   */
  private void sendNotificationToOldNumber(String oldNumber, String newNumber) {
    if (tokenController.getNotifyOldNumberTemplate().isPresent()) {
      String message = tokenController.getNotifyOldNumberTemplate().get()
          .replace("$OLDNUMBER$", oldNumber);
      message = message.replace("$NEWNUMBER$", newNumber);

      Sms sms = Sms.builder()
          .originator(mtanSettings.getOriginatorName())
          .phoneNumber(oldNumber)
          .message(message)
          .flashMessage(mtanSettings.isUseFlashMessages())
          .build();
      smsService.send(sms);
    }
  }

  /**
   * Asks the handler from the settings on each call.
   */
  public boolean supportsLabel() {
    return mtanHandler().supportsLabel();
  }

  /**
   * Labels are checked before the lookup, so an unsupported handler fails even for unknown items.
   * The new label, which may be null, is stored even when it equals the current one, and no event
   * is published.
   */
  public MtanItemView changeLabel(ChangeLabelParams params) throws ViolationException {
    if (!supportsLabel()) {
      throw new ViolationException("The underlying mTAN handler does not support labels");
    }
    Optional<MtanItem> mtanItem = repository.getMtanToken(params.getUserId(), params.getMtanNumberId());
    if (mtanItem.isEmpty()) {
      throw new ViolationException(format("MtanItem '%s' does not exist", params.getMtanNumberId()));
    }
    mtanItem.get().setLabel(params.getNewLabel());
    repository.store(params.getUserId(), mtanItem.get());
    signingLogger.log("Changed label of mTAN item \"%s\" for user \"%s\"",
        params.mtanNumberId, params.userId);
    return createViewOf(mtanItem.get());
  }

  public void deleteMtanItem(@NonNull DeleteMtanItemParams params) {
    Optional<MtanItem> mtanItem = repository.getMtanToken(params.getUserId(), params.getMtanNumberId());
    if (mtanItem.isEmpty()) {
      signingLogger.log("Service failure while deleting mTAN item \"%s\" for user \"%s\", mTAN item does not exist.",
          params.mtanNumberId, params.userId);
      throw new ViolationException(format("MtanItem '%s' does not exist", params.getMtanNumberId()));
    }

    String oldNumber = mtanItem.get().getMobilePhoneNumber();
    repository.delete(params.getUserId(), mtanItem.get());
    publishMtanTokenDeleted(params.getUserId(), mtanItem.get().getMtanNumberId(), oldNumber);
    signingLogger.log("Deleted mTAN item \"%s\" for user \"%s\"", params.getMtanNumberId(), params.getUserId());
  }

  /**
   * Items with no number, or with a number the phone number service rejects, are deleted without
   * any event.
   */
  private void publishMtanTokenDeleted(UserId userId, MtanNumberId itemId, @Nullable String oldNumber) {
    if (oldNumber != null && phoneNumberService.isValidPhoneNumber(oldNumber)) {
      eventFactory.get().publishMtanTokenDeletedEvent(userId, itemId, phoneNumber(normalizePhoneNumber(oldNumber)));
    }
  }

  /**
   * A missing item is only debug-logged before ViolationException, with no audit entry. The audit
   * entry after sending holds the masked number.
   */
  public void sendSms(SendSmsParams params) {
    checkNotNull(params);
    Optional<MtanItem> mtanItem = repository.getMtanToken(params.getUserId(), params.getMtanNumberId());
    if (mtanItem.isEmpty()) {
      String msg = format("mTAN token %s for user %s not found", params.getMtanNumberId(), params.getUserId());
      LOG.debug(msg);
      throw new ViolationException(msg);
    }
    Sms sms = buildSms(params, mtanItem).build();
    smsService.send(sms);
    signingLogger.log("SMS sent to mobile phone \"%s\" of user \"%s\"",
        phoneNumberService.maskPhoneNumber(mtanItem.get().getMobilePhoneNumber()),
        params.getUserId());
  }

  /**
   * Builds the same SMS that sendSms would send and asks the SMS service to check it, without
   * sending; a missing item gives false.
   */
  public boolean isValid(SendSmsParams params) {
    Optional<MtanItem> mtanItem = repository.getMtanToken(params.getUserId(), params.getMtanNumberId());
    if (mtanItem.isEmpty()) {
      return false;
    }
    Sms sms = buildSms(params, mtanItem).build();
    return smsService.isValid(sms);
  }

  /**
   * When no text is given, the notification template is checked in its place, still holding the
   * unreplaced placeholder.
   */
  public boolean isValidForOtp(SendSmsParams params) {
    Optional<MtanItem> mtanItem = repository.getMtanToken(params.getUserId(), params.getMtanNumberId());
    if (mtanItem.isEmpty()) {
      return false;
    }
    SmsBuilder builder = buildSms(params, mtanItem);
    if (params.getSmsText() == null) {
      builder.message(mtanSettings.getNotificationSmsTemplate());
    }

    Sms sms = builder.build();
    return smsService.isValid(sms);
  }

  /**
   * Requires a present item, otherwise orElseThrow throws NoSuchElementException. Flash
   * precedence: the request flag if the item allows configuring and the request has one, else the
   * item's stored flag, else the global setting. For example, a configurable item storing true
   * with request false sends false, and a non-configurable item storing null uses the setting. The
   * originator falls back to the settings when the request gives none.
   */
  private SmsBuilder buildSms(SendSmsParams params, Optional<MtanItem> mtanItemOptional) {
    final MtanItem mtanItem = mtanItemOptional.orElseThrow();

    final boolean mtanItemFlash;
    if (mtanItem.isSendSmsAsFlashConfigurable() && params.hasFlashMessage()) {
      mtanItemFlash = params.getFlashMessage();
    } else {
      mtanItemFlash = mtanItem.getSendSmsAsFlash() != null
          ? mtanItem.getSendSmsAsFlash()
          : mtanSettings.isUseFlashMessages();
    }

    return Sms.builder()
        .originator(params.getOriginator() != null ? params.getOriginator() : mtanSettings.getOriginatorName())
        .phoneNumber(mtanItem.getMobilePhoneNumber())
        .message(params.getSmsText())
        .flashMessage(mtanItemFlash);
  }

  /**
   * The text must not be null, since contains is called on it directly. With the placeholder, a
   * new OTP replaces every occurrence, sendSms looks up and audits the item, and a context for
   * that OTP is returned. Without it, a plain SMS is sent and an expired context is returned, so
   * callers always receive a context.
   */
  public OneTimePasswordVerificationContext sendOtp(SendSmsParams params) {
    checkNotNull(params);
    if (params.getSmsText().contains(TOKEN_VARIABLE)) {
      OneTimePassword otp = oneTimePasswordService.create();
      sendSms(params.withSmsText(CS.replace(params.getSmsText(),
          TOKEN_VARIABLE, otp.value().rawValue())));
      signingLogger.log("OTP sent to mTAN token \"%s\" of user \"%s\"",
          params.getMtanNumberId(),
          params.getUserId());
      return oneTimePasswordService.createVerificationContext(otp.value());
    }
    sendSms(params);
    signingLogger.log("Test SMS (without OTP) sent to mTAN token \"%s\" of user \"%s\"",
        params.getMtanNumberId(),
        params.getUserId());
    return oneTimePasswordService.createExpiredVerificationContext();
  }

  /**
   * Guava preconditions reject a blank OTP with IllegalArgumentException and a null context with
   * NullPointerException. The audit entry does not include the OTP value.
   */
  public OneTimePasswordService.VerificationResult verifyOtp(String otp,
                                                             OneTimePasswordVerificationContext otpVerification) {
    checkArgument(StringUtils.isNotBlank(otp));
    checkNotNull(otpVerification);
    signingLogger.log("Verifying OTP value");
    return oneTimePasswordService.verify(otp, otpVerification);
  }

  public Optional<Iak> getIak(UserId userId) {
    return repository.getIak(userId);
  }

  /**
   * Fails with FeatureDisabledException when no secret letter renderer is configured. Otherwise it
   * regenerates an existing IAK or a newly created one and stores the result.
   */
  public void generateIak(UserId userId) {
    if (tokenController.getSecretLetterRenderer().isEmpty()) {
      throw new FeatureDisabledException(userId.getValue(), "No mTAN secret letter rendered configured to generate the IAK letter");
    }
    MtanItemBackedIak iak = getOrCreateIak(userId);
    iak.generate();

    repository.store(userId, iak);
    signingLogger.log("Generated IAK for user \"%s\"", userId);
  }

  public void orderIak(UserId userId) {
    mtanTokenOrderService.orderIak(userId);
  }

  public void cancelIakOrder(UserId userId) {
    mtanTokenOrderService.cancelIakOrder(userId);
  }

  /**
   * Only a phone number that is present is checked, and its failure is reported as a single
   * WRONG_FORMAT error on the phoneNumber field; label and flash are not checked.
   */
  public ValidationResult validate(MtanItemParams item) {
    if (item.getPhoneNumber().hasValue()
        && !phoneNumberService.isValidPhoneNumber(item.getPhoneNumber().value())) {
      return singleError("phoneNumber", WRONG_FORMAT);
    }
    return valid();
  }

  /**
   * The casts assume the repository returns MtanItemBackedIak instances; any other Iak type throws
   * ClassCastException.
   */
  private MtanItemBackedIak getOrCreateIak(UserId userId) {
    Optional<Iak> iakOptional = repository.getIak(userId);
    if (iakOptional.isPresent()) {
      return (MtanItemBackedIak) iakOptional.get();
    }
    return (MtanItemBackedIak) repository.createIak(userId);
  }

  /**
   * Every view is built with the phone number service passed along.
   */
  private MtanItemView createViewOf(MtanItem mtanItem) {
    return MtanItemView.of(mtanItem, phoneNumberService);
  }

  private Optional<MtanItemView> createOptionalViewOf(Optional<MtanItem> mtanItem) {
    if (mtanItem.isPresent()) {
      return Optional.of(createViewOf(mtanItem.get()));
    }
    return Optional.empty();
  }

  /**
   * Read from the settings on each call rather than cached in a field.
   */
  private MtanHandler mtanHandler() {
    return mtanSettings.getMtanHandler();
  }

  private String normalizePhoneNumber(String phoneNumber) {
    return phoneNumberService.normalizePhoneNumber(phoneNumber);
  }

  /**
   * Request for one SMS to an existing item. A null originator falls back to the settings, and a
   * null flashMessage means no override.
   */
  @Builder
  @Value
  public static class SendSmsParams {

    String originator;
    UserId userId;
    String mtanNumberId;
    String smsText;
    Boolean flashMessage;

    public boolean hasFlashMessage() {
      return flashMessage != null;
    }

    /**
     * Compares by reference, so passing the same String object returns this instance; an equal but
     * distinct string still produces a new copy.
     */
    public SendSmsParams withSmsText(String smsText) {
      return this.smsText == smsText ? this :
          new SendSmsParams(originator, userId, mtanNumberId, smsText, flashMessage);
    }
  }

  /**
   * The builder is seeded from the private no-argument instance, so phone number, label and flash
   * default to none() rather than null, and hasValue() can be called on fields the caller never
   * set.
   */
  @Getter
  @AllArgsConstructor
  @Builder(toBuilder = true)
  public static final class MtanItemParams {
    private final UserId userId;
    /**
     * Left null when adding, since the handler assigns the ID; used to look the item up when
     * updating.
     */
    @Nullable
    private final String mtanNumberId;
    private final OptionalString phoneNumber;
    private final OptionalString label;
    private final OptionalBoolean flash;

    private MtanItemParams() {
      this.userId = null;
      this.mtanNumberId = null;
      this.phoneNumber = OptionalString.none();
      this.label = OptionalString.none();
      this.flash = OptionalBoolean.none();
    }

    public static MtanItemParamsBuilder builder() {
      return new MtanItemParams().toBuilder();
    }
  }

  @Value
  @Builder
  public static class DeleteMtanItemParams {
    UserId userId;
    String mtanNumberId;
  }

  @Value
  @Builder
  public static class ChangePhoneNumberParams {
    UserId userId;
    String mtanNumberId;
    String newPhoneNumber;
  }

  /**
   * oneTimePassword is empty when no OTP was created, and logMessage is empty when a no-change
   * result had nothing updated.
   */
  @Value
  @Builder
  public static class AlteredPhoneNumberResult {
    MtanItemView mtanItem;
    Optional<OneTimePasswordVerificationContext> oneTimePassword;
    Optional<String> logMessage;

    /**
     * Used when the number is unchanged or absent; never carries an OTP context.
     */
    public static AlteredPhoneNumberResult noNumberChange(MtanItemView mtanItem, MtanDataChanges mtanDataChanges) {
      return builder()
          .mtanItem(mtanItem)
          .logMessage(buildLogMessage(mtanItem, mtanDataChanges))
          .oneTimePassword(Optional.empty()).build();
    }

    /**
     * The ${authentee} and ${affectedUser} placeholders are left unfilled in the text built here.
     */
    private static Optional<String> buildLogMessage(MtanItemView mtanItem, MtanDataChanges mtanDataChanges) {
      if (!mtanDataChanges.hasChanges()) {
        return Optional.empty();
      }
      return Optional.of(
          "Administrator ${authentee} updated " + logDataChange(mtanDataChanges) +
              " data of mTAN item with ID '" + mtanItem.getId() + "' of user ${affectedUser}.");
    }

    /**
     * Only called after hasChanges() is true. With both flags set it returns "label and flash",
     * and with only the flash flag set it returns "flash".
     */
    private static String logDataChange(MtanDataChanges mtanDataChanges) {
      if (mtanDataChanges.isFlashUpdated() && mtanDataChanges.isLabelUpdated()) {
        return "label and flash";
      }
      if (!mtanDataChanges.isFlashUpdated()) {
        return "label";
      }
      return "flash";
    }
  }

  @Value
  @Builder
  public static class ChangeLabelParams {
    UserId userId;
    String mtanNumberId;
    @Nullable
    String newLabel;
  }

  @Data
  private static class MtanDataChanges {
    private boolean labelUpdated;
    private boolean flashUpdated;

    boolean hasChanges() {
      return labelUpdated || flashUpdated;
    }

    static MtanDataChanges noChange() {
      return new MtanDataChanges();
    }
  }


}
