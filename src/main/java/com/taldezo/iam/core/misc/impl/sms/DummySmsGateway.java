/*
 * Gives callers an SMS gateway that never contacts a provider, with the originator name used as a
 * switch for forcing a failure. Every successful send returns the same fixed id. Delivery status
 * is reported as unsupported and always comes back UNKNOWN, so individual messages cannot be
 * tracked.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A dummy SMS gateway that just logs the SMS message.
 */
@Plugin(displayName = "Dummy SMS Gateway",
        description = "<p>Dummy SMS gateway that just logs the SMS (including originator name and " +
                "target number) on INFO level.</p>\n" +
                "<p>To produce an <class>AuthenticatorException</class> exception (for testing), set the " +
                "SMS originator to\n<code>exception</code> in the plugin using the SMS gateway.</p>")
@Builder
@NoArgsConstructor
public class DummySmsGateway implements SmsGateway {
    private static final ELogger LOG = ELoggerFactory.getLogger(DummySmsGateway.class);

    @Override
    public String sendSms(String orginatorName, String phoneNr, String messageTemplate,
                          boolean isFlashMsg) throws SmsGatewayException {
        // Exact, case-sensitive match; a null originator does not throw, since equals on the
        // literal returns false.
        if ("exception".equals(orginatorName)) {
            throw new SmsGatewayException("Exception in dummy sms gateway");
        }
        String sendString = "SMS message sent by " + DummySmsGateway.class.getName() +
                ": MESSAGE: \"" + messageTemplate +
                "\" PHONENR: \"" + phoneNr +
                "\" SENDER: \"" + orginatorName + "\" (flash?: " + isFlashMsg + ")";
        LOG.info(LogTypes.SERVER_INFO_SYS, sendString);
        // The same id for every message, so returned ids cannot tell sends apart.
        return "dummy-sms-id";
    }

    @Override
    public DeliveryStatus getDeliveryStatus(String messageId) throws SmsGatewayException {
        // The id is ignored, including null.
        return DeliveryStatus.UNKNOWN;
    }

    @Override
    public boolean multiSmsMessageSupported() {
        // Reports multi-part support, though sendSms handles every text the same way by logging
        // it.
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
