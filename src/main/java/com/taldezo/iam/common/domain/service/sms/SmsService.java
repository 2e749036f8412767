package com.taldezo.iam.common.domain.service.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.exception.SmsGatewayUnavailableException;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.model.sms.SmsMessageId;
import com.taldezo.iam.common.domain.model.sms.SmsValidator;
import com.taldezo.iam.core.misc.sms.MessageIdNotFound;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * SmsService allows for sending SMS via an SMS gateway.
 * </p>
 * When sending, the SMS is validated and an information returned to identify the SMS by.
 * </p>
 * In addition, the delivery status of previously sent SMS may be queried for.
 */
public class SmsService {
  private final SmsServiceSettings settings;
  private final SigningLogger signingLogger;

  @Inject
  @Builder
  public SmsService(SmsServiceSettings settings, SigningLogger signingLogger) {
    this.settings = settings;
    this.signingLogger = signingLogger;
  }

  /**
   * Sends an SMS.
   * <p>
   * The SMS must be valid, that is, its properties must comply with the configured SMS validator. Specifically, if an
   * originator is configured, the SMS must not carry a different originator.
   * </p>
   *
   * @param sms the SMS to send
   * @return the ID of the sent message
   * @throws ViolationException               if {@code sms} is not valid
   */
  public SmsMessageId send(Sms sms) throws ViolationException, SmsGatewayUnavailableException {
    // A null SMS fails here with NullPointerException.
    Preconditions.checkNotNull(sms);

    // An invalid SMS is rejected before the gateway is contacted.
    if (!isValid(sms)) {
      throw new ViolationException("The SMS to be sent violates the service's contract.");
    }

    // Safe to overwrite here: validation only accepts an SMS whose originator is absent or equal
    // to the configured one.
    sms = withConfiguredOriginator(sms);

    try {
      // The gateway may return no ID; the empty Optional then makes getDeliveryStatus answer
      // UNKNOWN.
      String messageId = settings.getSmsGateway().sendSms(sms.getOriginator(), sms.getPhoneNumber(), sms.getMessage(), sms.isFlashMessage());
      return SmsMessageId.builder().id(Optional.ofNullable(messageId)).build();
    } catch (SmsGatewayException e) {
      // Gateway errors are rethrown as FailureException naming the gateway class.
      throw new FailureException("Error while sending SMS with gateway " + settings.getSmsGateway().getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Informs about the validity of the given SMS.
   * <p>
   * SMS are valid if they comply with the configured SMS validator. Specifically, if an originator is configured, the
   * SMS must not carry a different originator.
   * </p>
   *
   * @param sms the SMS to check
   * @return {@code true} if {@code sms} is valid, {@code false} otherwise
   */
  public boolean isValid(Sms sms) {
    Preconditions.checkNotNull(sms);

    // Only a differing originator is rejected. An equal one passes, as does any originator when
    // none is configured.
    if (sms.hasOriginator() && hasConfiguredOriginator() && !sms.getOriginator().equals(settings.getConfiguredOriginator())) {
      signingLogger.log("An originator is already preconfigured and must not be present in the SMS to send");
      return false;
    }

    // The validator checks the SMS as it will actually be sent, with the configured originator
    // applied.
    sms = withConfiguredOriginator(sms);

    return settings.getSmsValidator().isValid(sms);
  }

  /**
   * Retrieves the delivery status of message.
   * <p>
   * The status is unknown if the ID does not exist, if the gateway does not support delivery status retrieval or if
   * the gateway does not find the message ID.
   * </p>
   *
   * @param id the ID of the message to check the delivery status for
   * @return the delivery status
   * @throws FailureException if any error occurred while retrieving the delivery status
   */
  public SmsGateway.DeliveryStatus getDeliveryStatus(SmsMessageId id) throws FailureException {
    Preconditions.checkNotNull(id);

    // Without an ID the gateway is not contacted.
    if (!id.exists()) {
      return SmsGateway.DeliveryStatus.UNKNOWN;
    }

    try {
      if (!settings.getSmsGateway().deliveryStatusSupported()) {
        return SmsGateway.DeliveryStatus.UNKNOWN;
      }

      return settings.getSmsGateway().getDeliveryStatus(id.getId());
    } catch (MessageIdNotFound e) {
      // An unknown message ID is audited and reported as UNKNOWN. Other gateway errors become
      // FailureException.
      AuditLogger.log(getClass(), "Message ID not found in response for message '" + id.getId() + "'");
      return SmsGateway.DeliveryStatus.UNKNOWN;
    } catch (SmsGatewayException e) {
      throw new FailureException("Error while retrieving delivery status for message with ID '" + id.getId() + "'", e);
    }
  }

  /**
   * Replaces the originator of the SMS with the configured originator if configured, keeps it otherwise.
   *
   * @param sms the SMS for which originator handling must be done
   * @return a new SMS with equal fields and configured originator if present, {@code sms} unchanged otherwise
   */
  private Sms withConfiguredOriginator(Sms sms) {
    // The originator is never null, so only blank means unconfigured.
    if (hasConfiguredOriginator()) {
      return sms.toBuilder().originator(settings.getConfiguredOriginator()).build();
    } else {
      return sms;
    }
  }

  /**
   * Tells whether this SMS service has a configured originator.
   *
   * @return {@code true} if the configured originator is not blank
   */
  private boolean hasConfiguredOriginator() {
    // An empty or whitespace-only originator, e.g. "  ", counts as not configured.
    return StringUtils.isNotBlank(settings.getConfiguredOriginator());
  }

  /**
   * The settings required for the SMS service.
   */
  @Value
  @Builder
  public static class SmsServiceSettings {
    /** an SMS gateway for actually sending the Sms. */
    @NonNull
    SmsGateway smsGateway;
    /** an Sms validator which is used to check the validity of the SMS. */
    @NonNull
    SmsValidator smsValidator;
    /** an originator to be used with each SMS if configured. */
    @NonNull
    String configuredOriginator;
  }
}
