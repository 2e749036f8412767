/*
 * Implements SmsGateway without sending anything. sendSms only logs the phone number, masked to
 * the configured number of visible digits, and returns null where a message ID would be. Delivery
 * status is always UNKNOWN and is reported as unsupported. Multi-part and flash messages are
 * reported as supported, which matches a gateway that accepts any message.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * <p>SMS gateway that does not send an SMS.<p>
 * <p>This SMS gateway only logs a generic message when sending an SMS. It can be used to block/disregard certain
 * phone numbers and not send them SMS.</p>
 */
@Plugin(description =
    "<p>SMS gateway that does not send an SMS.<p>\n" +
    "<p>This SMS gateway only logs a generic message when sending an SMS. It can be used to block/disregard certain\n" +
    "phone numbers and not send them SMS.</p>" ,
    displayName = "Null SMS Gateway"
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class NullSmsGateway implements SmsGateway {
  private static final ELogger LOG = ELoggerFactory.getLogger(NullSmsGateway.class);

  @IntegerProperty(optional = true,
      defaultValue = 100,  minValue = 0, exampleValues = {0, 3, 100},
      description = "<p>Defines the number of phone number digits visible in log statements.</p>" +
                    "<p>Thus, if the value is zero, all digits are masked, if it is large enough, all digits are visible. If set to 3, for example, the logged number looks like ********965.</p>" +
                    "<p>The default is 100, i.e. showing all digits.</p>"

  )
  private int visiblePhoneNumberDigitsInLog;

  @Override
  public String sendSms(final String orginatorName, final String phoneNr, final String messageTemplate, final boolean isFlashMsg) {
    // The number is masked first and then quoted with LogUtil.logSafeQuote before it enters the
    // log text; originator, message and flash flag are ignored.
    LOG.info(String.format(
        "Not sending any SMS to phone number %s because a Null SMS Gateway was configured.",
        LogUtil.logSafeQuote(PhoneUtils.maskPhoneNumber(phoneNr, visiblePhoneNumberDigitsInLog))
    ));
    // Null stands for "no message ID", since nothing was sent.
    return null;
  }

  @Override
  public DeliveryStatus getDeliveryStatus(final String messageId) {
    // Nothing is tracked, so every ID, known or not, yields UNKNOWN.
    return SmsGateway.DeliveryStatus.UNKNOWN;
  }

  @Override
  public boolean multiSmsMessageSupported() {
    return true;
  }

  @Override
  public boolean flashSmsMessageSupported() {
    return true;
  }

  @Override
  public boolean deliveryStatusSupported() {
    return false;
  }
}
