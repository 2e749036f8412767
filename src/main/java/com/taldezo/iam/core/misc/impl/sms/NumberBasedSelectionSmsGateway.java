/*
 * Routes each SMS to one of several configured gateways by matching the normalized recipient
 * number against ordered selection options. It falls back to a default gateway when normalization
 * fails or nothing matches, and the chosen gateway receives the original, unnormalized number.
 * Delivery status is looked up by asking the default gateway first and then each option gateway in
 * turn, until one reports a status other than UNKNOWN. Each capability flag is the logical AND
 * over the default gateway and every option gateway, so one gateway lacking a feature turns it off
 * for the whole selection.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.core.misc.sms.MessageIdNotFound;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.text.ParseException;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * SMS gateway selection based on phone number.
 *
 * Allows selecting an SMS gateway based on phone number pattern matching.
 */
@Plugin(description = "<p>SMS gateway selection based on phone number.</p>\n" +
    "<p>Allows selecting an SMS gateway based on phone number pattern matching.</p>",
    displayName = "Number-based Selection SMS Gateway")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = {"Basic Settings"})
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class NumberBasedSelectionSmsGateway implements SmsGateway {
  private static final ELogger LOG = ELoggerFactory.getLogger(NumberBasedSelectionSmsGateway.class);

  @PluginListProperty(
      optional = true,
      description = "<p>Defines the mapping between phone numbers and SMS gateways.</p>\n" +
          "<p>When sending an SMS, the phone number is checked against the regex patterns defined in this map, and\n" +
          "the first gateway whose corresponding pattern matches the phone number is selected to send the SMS. If\n" +
          "no SMS gateway matches the phone number, the default gateway is used.</p>\n" +
          "<p>Note that the phone number is always normalized before checking it against the configured regex patterns\n" +
          "meaning all whitespace is removed and the country code is added if it is missing, e.g. \"+411234567\".</p>")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private List<SmsGatewaySelectionOption> smsGatewaySelectionOptions;

  @PluginProperty(
      optional = false,
      description = "Default SMS gateway, used if no other gateway matches the provided phone number.")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private SmsGateway defaultGateway;

  @IntegerProperty(
      optional = true, defaultValue = 100, minValue = 0, exampleValues = {0, 3, 100},
      description = "<p>Defines the number of phone number digits visible in log statements.</p>" +
                    "<p>Thus, if the value is zero, all digits are masked, if it is large enough, all digits are visible. If set to 3, for example, the logged number looks like ********965.</p>" +
                    "<p>The default is 100, i.e. showing all digits.</p>"

  )
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private int visiblePhoneNumberDigitsInLog;

  @Override
  public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) throws SmsGatewayException {
    // Example: "+41 123 4567" is normalized to "+411234567" for matching. If parsing throws or no
    // option matches, the Optional is empty and defaultGateway sends. The selected gateway still
    // receives phoneNr as given, not the normalized form.
    return getNormalizedPhoneNumber(phoneNr)
        .flatMap(this::getMatchingGateway)
        .orElse(defaultGateway)
        .sendSms(originator, phoneNr, message, isFlashMsg);
  }

  private Optional<PhoneNumber> getNormalizedPhoneNumber(String phoneNr) {
    try {
      // A ParseException in this step becomes an empty Optional, so sendSms falls back to the
      // default gateway instead of failing.
      return Optional.of(PhoneNumber.phoneNumber(PhoneUtils.normalizePhoneNumber(phoneNr)));
    } catch (ParseException e) {
      LOG.info(String.format(
          "Unable to normalize phone number %s and perform pattern matching, using default gateway",
          LogUtil.logSafeQuote(PhoneUtils.maskPhoneNumber(phoneNr, visiblePhoneNumberDigitsInLog))
      ));
      return Optional.empty();
    }
  }

  private Optional<SmsGateway> getMatchingGateway(PhoneNumber normalizedPhoneNumber) {
    // findFirst keeps the first matching option, and later options that would also match are never
    // checked.
    final Optional<SmsGateway> matchingGateway = smsGatewaySelectionOptions
        .stream()
        .filter(option -> option.matchesPhoneNumber(normalizedPhoneNumber, visiblePhoneNumberDigitsInLog))
        .map(SmsGatewaySelectionOption::getGateway)
        .findFirst();

    // The empty result is returned as is; this branch only adds a log line with the masked
    // normalized number.
    if (matchingGateway.isEmpty()) {
      LOG.info(String.format(
          "Phone number %s does not match any gateway, using default gateway",
          LogUtil.logSafeQuote(PhoneUtils.maskPhoneNumber(normalizedPhoneNumber.getValue(), visiblePhoneNumberDigitsInLog))
      ));
      return Optional.empty();
    }

    return matchingGateway;
  }

  @Override
  public SmsGateway.DeliveryStatus getDeliveryStatus(String messageId) throws MessageIdNotFound, SmsGatewayException {
    // A gateway whose status is known is queried twice, once inside hasKnownDeliveryStatus and
    // once for the returned value; the default gateway wins if it knows the ID.
    if (hasKnownDeliveryStatus(defaultGateway, messageId)) {
      return defaultGateway.getDeliveryStatus(messageId);
    }

    for (SmsGateway gateway : selectableGateways()) {
      if (hasKnownDeliveryStatus(gateway, messageId)) {
        return gateway.getDeliveryStatus(messageId);
      }
    }

    // Reached when no gateway reports a known status, including when every gateway threw
    // SmsGatewayException.
    return SmsGateway.DeliveryStatus.UNKNOWN;
  }

  private static boolean hasKnownDeliveryStatus(SmsGateway gateway, String messageId) {
    try {
      // An SmsGatewayException counts as "unknown" here, so one failing gateway does not stop the
      // search through the others.
      return !gateway.getDeliveryStatus(messageId).equals(SmsGateway.DeliveryStatus.UNKNOWN);
    } catch (SmsGatewayException ignored) {
      return false;
    }
  }

  /**
   * This implementation of {@link SmsGateway#multiSmsMessageSupported()} returns true only if both all of the
   * configured {@code smsGatewaySelectionOptions} and the {@code defaultGateway} return true for this method.
   */
  @Override
  public boolean multiSmsMessageSupported() throws SmsGatewayException {
    // The first gateway that returns false ends the check, so later gateways are not asked; the
    // two methods below work the same way.
    if (!defaultGateway.multiSmsMessageSupported()) {
      return false;
    }
    for (SmsGateway gateway : selectableGateways()) {
      if (!gateway.multiSmsMessageSupported()) {
        return false;
      }
    }
    return true;
  }

  /**
   * This implementation of the {@link SmsGateway#flashSmsMessageSupported()} returns true only if both all of the
   * configured {@code smsGatewaySelectionOptions} and the {@code defaultGateway} return true for this method.
   */
  @Override
  public boolean flashSmsMessageSupported() throws SmsGatewayException {
    if (!defaultGateway.flashSmsMessageSupported()) {
      return false;
    }
    for (SmsGateway gateway : selectableGateways()) {
      if (!gateway.flashSmsMessageSupported()) {
        return false;
      }
    }
    return true;
  }

  /**
   * This implementation of the {@link SmsGateway#deliveryStatusSupported()} returns true only if both all of the
   * configured {@code smsGatewaySelectionOptions} and the {@code defaultGateway} return true for this method.
   */
  @Override
  public boolean deliveryStatusSupported() throws SmsGatewayException {
    if (!defaultGateway.deliveryStatusSupported()) {
      return false;
    }
    for (SmsGateway gateway : selectableGateways()) {
      if (!gateway.deliveryStatusSupported()) {
        return false;
      }
    }
    return true;
  }

  private List<SmsGateway> selectableGateways() {
    // Gateways come out in option order, and a gateway used by several options appears once per
    // option.
    return smsGatewaySelectionOptions.stream().map(SmsGatewaySelectionOption::getGateway).toList();
  }
}
