/*
 * Runs an mTAN one-time-password login: it loads the principal's mTAN phone choices into a
 * per-login session, picks one automatically or lets the caller pick one, generates an OTP, sends
 * it by SMS and later checks the user's input against it. All changing state (choices, selected
 * choice, OTP, attempt and retransmission counters) lives in the MtanOtpCheckingSession fetched
 * from a provider on each access, so the service holds only collaborators. Calls are expected in
 * this order: startMtanAuthentication, or selectMtanToken after SELECT_MTAN_TOKEN, then checkOtp,
 * with resendOtp in between as needed. checkOtp, resendOtp and resendOtpPossible throw unless an
 * OTP is already in the session. On success the used device is recorded on the principal and in
 * the flow attributes, and the session is destroyed.
 */
package com.taldezo.iam.flow.shared.domain.service.mtan;

import static com.taldezo.iam.base.api.domain.model.exception.ViolationException.checkPresent;
import static com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute;
import static com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.NewMtanAuthentication.OTP_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl.NewMtanAuthentication.SELECT_MTAN_TOKEN;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.model.sms.SmsMessageId;
import com.taldezo.iam.common.domain.service.auth.ServiceResultCode;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.MtanChoiceToken;
import com.taldezo.iam.core.misc.impl.authen.MtanUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingSession;
import com.taldezo.iam.flow.shared.domain.model.mtan.UserPrincipalWithMtan;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

public final class MtanOtpCheckingServiceImpl implements MtanOtpCheckingService {

  private static final ELogger LOG = ELoggerFactory.getLogger(MtanOtpCheckingServiceImpl.class);
  private final MtanAuthenticationServiceSettings settings;
  /**
   * Resolved through the provider on every use, so each session.get() reads the current session
   * state instead of a copy held by this service.
   */
  private final Provider<MtanOtpCheckingSession> session;
  private final UserPrincipalWithMtan principal;
  private final Provider<OneTimePasswordFactory> otpFactory;
  private final MtanSmsFactory smsFactory;
  private final SmsService smsService;
  private final HelpdeskLogger helpdeskLogger;
  /**
   * When present, its stored token id is parsed to preselect the device used in an earlier login.
   */
  private final Optional<AuthTokenIdAttribute> authTokenIdAttribute;
  private final FlowSession flowSession;
  private final Provider<MtanMessageProvider> messageProvider;

  @Builder
  @Inject
  public MtanOtpCheckingServiceImpl(
      MtanAuthenticationServiceSettings settings,
      Provider<MtanOtpCheckingSession> session,
      UserPrincipalWithMtan principal,
      Provider<OneTimePasswordFactory> otpFactory,
      MtanSmsFactory smsFactory,
      SmsService smsService,
      HelpdeskLogger helpdeskLogger,
      Optional<AuthTokenIdAttribute> authTokenIdAttribute,
      FlowSession flowSession,
      Provider<MtanMessageProvider> messageProvider) {
    this.settings = settings;
    this.session = session;
    this.principal = principal;
    this.otpFactory = otpFactory;
    this.smsFactory = smsFactory;
    this.smsService = smsService;
    this.helpdeskLogger = helpdeskLogger;
    this.authTokenIdAttribute = authTokenIdAttribute;
    this.flowSession = flowSession;
    this.messageProvider = messageProvider;
  }

  @Override
  public boolean isApplicableForPrincipal() {
    // Loads the choices into the session as a side effect when the session has none yet.
    return !getMtanChoices().isEmpty();
  }

  @Override
  public NewMtanAuthentication startMtanAuthentication() {
    ViolationException.checkTrue(
        isApplicableForPrincipal(),
        String.format("mTAN is not applicable for user '%s'", principal.getName()));

    // A selected choice marks an ongoing authentication, so a second start throws a
    // ViolationException instead of overwriting it.
    ViolationException.checkNotPresent(
        session.get().getSelectedChoice(),
        String.format(
            "Cannot start a new mTAN authentication for user '%s' since one is already ongoing",
            principal.getName()));

    Optional<MtanChoiceToken> mostRecentOrSingleChoice = getMostRecentOrSingleChoice();
    // The choices are already in the session here, because the isApplicableForPrincipal check
    // above loaded them, so a later selectMtanToken can find the chosen id.
    if (mostRecentOrSingleChoice.isEmpty()) {
      return SELECT_MTAN_TOKEN;
    }

    // The choices are reloaded from the principal before selecting, because selectMtanToken looks
    // up the id in the session's list; its boolean result is not checked here.
    addMtanChoicesToSession();
    selectMtanToken(mostRecentOrSingleChoice.get().getId());

    return OTP_REQUIRED;
  }

  @Override
  public CheckOtpResult checkOtp(UnverifiedOtp otp) {
    ViolationException.checkTrue(
        session.get().hasOtp(),
        String.format("No mTAN OTP in session for user '%s'", principal.getName()));
    // The strategy flag is negated, so otpCaseSensitive=false gives case-insensitive comparison;
    // the switch covers all three outcomes of verify.
    return switch (session
        .get()
        .getOtp()
        .verify(otp, OtpEqualityStrategy.equalityStrategy(!settings.isOtpCaseSensitive()))) {
      case SUCCESS -> correctOtp();
      case WRONG_VALUE -> incorrectOtp();
      case EXPIRED -> expiredOtp();
    };
  }

  @Nonnull
  private CheckOtpResult correctOtp() {
    log("mTAN OTP for user '%s' was correct", principal.getName());
    // A selected choice always exists at this point, because selectMtanToken stores the choice
    // before it stores the OTP.
    MtanChoiceToken selectedChoice = session.get().getSelectedChoice().orElseThrow();
    principal.markLastChoiceAsUsed(selectedChoice);
    flowSession.flowAttributes().putOrMergeAttribute(getAuthTokenIdAsFlowAttribute(selectedChoice));
    // Destroying the session last means any later checkOtp fails its hasOtp check and cannot reuse
    // this OTP.
    session.get().destroy();
    return CheckOtpResult.SUCCESS;
  }

  @Nonnull
  private CheckOtpResult incorrectOtp() {
    // The counter goes up before the limit check, so the current wrong entry already counts
    // against the limit; the OTP stays in the session even when no retry is allowed.
    session.get().increaseAttempts();
    if (!session.get().maxAttemptsExceeded()) {
      log("mTAN OTP for user '%s' was incorrect - allowing retry", principal.getName());
      return CheckOtpResult.OTP_WRONG_RETRY;
    }
    log("mTAN OTP for user '%s' was incorrect - no retry allowed", principal.getName());
    return CheckOtpResult.OTP_WRONG_NO_RETRY;
  }

  @Nonnull
  private CheckOtpResult expiredOtp() {
    log("mTAN OTP for user '%s' has expired", principal.getName());
    // An expired OTP does not count as an attempt and stays in the session, so resendOtp can still
    // renew it.
    return CheckOtpResult.OTP_EXPIRED;
  }

  @Override
  public boolean resendOtp() {
    ViolationException.checkTrue(
        session.get().hasOtp(),
        String.format("No mTAN OTP in session for user '%s'", principal.getName()));
    // The limit is checked before the counter goes up, so a refused resend leaves the counter
    // unchanged.
    if (session.get().maxRetransmissionsExceeded()) {
      log(
          "Not resending mTAN OTP user '%s' because max number of retransmissions reached",
          principal.getName());
      return false;
    }
    session.get().increaseRetransmissions();
    // The old OTP is kept in a local variable before clearOtp, so renewOtp can still extend its
    // validity when the same token is retransmitted.
    OneTimePassword previousOtp = session.get().getOtp();
    session.get().clearOtp();
    session.get().setOtp(renewOtp(previousOtp));
    sendSms();
    return true;
  }

  /**
   * Returns the current otp with renewed validity if configured, otherwise a newly created one.
   *
   * @return the one time password to send
   */
  private OneTimePassword renewOtp(OneTimePassword currentOtp) {
    // renewValidity keeps the same value with fresh validity; otherwise a new value replaces it
    // and the old code no longer verifies.
    if (settings.isRetransmitSameToken()) {
      return currentOtp.renewValidity();
    }
    LOG.info("Generated new OTP for resend");
    return createOtp();
  }

  @Override
  public boolean resendOtpPossible() {
    ViolationException.checkTrue(
        session.get().hasOtp(),
        String.format("No mTAN OTP in session for user '%s'", principal.getName()));
    return !session.get().maxRetransmissionsExceeded();
  }

  @Override
  public boolean selectMtanToken(String id) {
    // Only one selection is allowed per session, so calling this again after
    // startMtanAuthentication auto-selected a choice throws.
    ViolationException.checkTrue(
        session.get().getSelectedChoice().isEmpty(),
        String.format(
            "Cannot select another mTAN token while a selection was already made for user '%s'",
            principal.getName()));

    Optional<MtanChoiceToken> choice = session.get().getMtanChoiceById(id);
    if (choice.isEmpty()) {
      // An unknown id returns false and leaves the session unchanged, so the caller can offer the
      // choices again.
      LOG.debug(String.format("No mTAN choice with ID '%s' found in the mTAN session ", id));
      return false;
    }

    // The choice must be stored before the OTP is created and sent, because sendSms reads the
    // selected choice from the session.
    session.get().selectMtanChoice(choice.get());
    log("Selected mTAN choice with ID '%s'", id);
    session.get().setOtp(createOtp());
    sendSms();
    return true;
  }

  @Override
  public List<MtanChoiceToken> getMtanChoices() {
    // An empty list counts as not loaded, so a principal without choices is queried again on every
    // call.
    if (session.get().getMtanChoices().isEmpty()) {
      addMtanChoicesToSession();
    }
    return session.get().getMtanChoices();
  }

  private void addMtanChoicesToSession() {
    session.get().setMtanChoices(principal.getMtanTokenChoices());
  }

  private OneTimePassword createOtp() {
    log("Generating new mTAN OTP for user '%s'", principal.getName());
    return otpFactory.get().createOneTimePassword();
  }

  private void sendSms() {
    MtanChoiceToken choice =
        checkPresent(
            session.get().getSelectedChoice(),
            String.format("No mTAN number selected for user '%s'", principal.getName()));
    // The choice held in the session may refer to a token the principal no longer has active;
    // checkPresent then throws instead of sending an SMS.
    MtanItem mtan =
        checkPresent(
            principal.getMtanTokenById(choice.getId()),
            String.format(
                "No active mTAN token with ID '%s' found for user '%s'",
                choice.getId(), principal.getName()));

    log(
        "Sending mTAN OTP for user '%s' to mobile number '%s'",
        principal.getName(), choice.getMaskedPhoneNumber());
    // The SMS carries the current OTP value, the device's mTAN item and the text from the message
    // provider.
    Sms sms =
        smsFactory.createSmsFor(
            session.get().getOtp().value(), mtan, messageProvider.get().generateMtanMessage());
    SmsMessageId messageId = smsService.send(sms);
    // The provider may not return a message id, in which case "<unknown>" is logged.
    LOG.info(
        String.format(
            "Sent SMS with message id \"%s\" to user \"%s\"",
            messageId.exists() ? messageId.getId() : "<unknown>", principal.getName()));
  }

  private void log(String message, Object... args) {
    // Every helpdesk entry is filed under the principal's name, with args filled into the message
    // format.
    helpdeskLogger.log(principal.getName(), message, args);
  }

  private Optional<MtanChoiceToken> getMostRecentOrSingleChoice() {
    // Order of precedence: a single choice with autoSelectSingleNumber, then the auth token id,
    // then the most recent choice. For example, with one number and that setting on, the number is
    // used even if an auth token id is present.
    if (principal.getMtanTokenChoices().size() == 1 && settings.isAutoSelectSingleNumber()) {
      return Optional.of(principal.getMtanTokenChoices().getFirst());
    }
    // Because of the else-if, a present auth token id that fails to parse or match gives no
    // result, and chooseLastNumberAutomatically is not consulted.
    if (authTokenIdAttribute.isPresent()) {
      Optional<MtanChoiceToken> token = getTokenFromAuthTokenId();
      if (token.isPresent()) {
        return token;
      }
    } else if (settings.isChooseLastNumberAutomatically()) {
      return principal.getMostRecentChoice();
    }

    return Optional.empty();
  }

  private Optional<MtanChoiceToken> getTokenFromAuthTokenId() {
    // orElseThrow cannot fail here, because this is only called after
    // authTokenIdAttribute.isPresent() was checked.
    Optional<MtanUsedDeviceInfo> id =
        MtanUsedDeviceInfo.parse(authTokenIdAttribute.orElseThrow().getAuthTokenId());
    if (id.isPresent()) {
      // The lookup uses the session's choices, which startMtanAuthentication has already loaded.
      return session.get().getMtanChoiceById(id.get().getDeviceId());
    } else {
      return Optional.empty();
    }
  }

  private AuthTokenIdFlowSessionAttribute getAuthTokenIdAsFlowAttribute(
      MtanChoiceToken selectedChoice) {
    return authTokenIdFlowSessionAttribute(
        MtanUsedDeviceInfo.of(selectedChoice.getId()).toString());
  }

  /**
   * Result of startMtanAuthentication: SELECT_MTAN_TOKEN means the caller must call
   * selectMtanToken; OTP_REQUIRED means an SMS was already sent.
   */
  public enum NewMtanAuthentication implements ServiceResultCode {
    SELECT_MTAN_TOKEN,
    OTP_REQUIRED
  }

  /**
   * Only SUCCESS destroys the session; the other results keep the OTP for retry or resend.
   */
  public enum CheckOtpResult implements ServiceResultCode {
    SUCCESS,
    OTP_EXPIRED,
    OTP_WRONG_RETRY,
    OTP_WRONG_NO_RETRY
  }

  @Data
  @Builder
  public static final class MtanAuthenticationServiceSettings {

    /** Re-transmit old 'unverified' token when re-sending a mTAN */
    private final boolean retransmitSameToken;
    /** After a successful mTAN authentication, auto-choose the last selected mTAN number */
    private final boolean chooseLastNumberAutomatically;

    /**
     * When false, OTP comparison ignores case.
     */
    private final boolean otpCaseSensitive;

    /**
     * Checked before the auth token id and the last-number setting when the principal has exactly
     * one choice.
     */
    private final boolean autoSelectSingleNumber;
  }
}
