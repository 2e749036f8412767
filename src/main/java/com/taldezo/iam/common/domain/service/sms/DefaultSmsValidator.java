/*
 * Checks an Sms in a fixed order: the originator, then the phone number, then the message against
 * the gateway's multi-message support, then the flash flag against the gateway's flash support.
 * The first failing check logs why at info level and returns false, so later checks are skipped. A
 * gateway that cannot be queried is not reported as an invalid SMS. Its SmsGatewayException is
 * rethrown as a FailureException instead.
 */
package com.taldezo.iam.common.domain.service.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.model.sms.SmsValidator;
import com.taldezo.iam.core.domain.model.sms.validation.DefaultPhoneNumberValidator;
import com.taldezo.iam.core.domain.model.sms.validation.OriginatorValidator;
import com.taldezo.iam.core.domain.model.sms.validation.SmsMessageValidator;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class DefaultSmsValidator implements SmsValidator {

    private static final ELogger LOG = ELoggerFactory.getLogger(DefaultSmsValidator.class);

    /**
     * The gateway is used only for the message check and the flash check. The originator and phone
     * number checks never touch it.
     */
    private final SmsGateway gateway;

    @SuppressFBWarnings(justification = "generated code")
    public DefaultSmsValidator(SmsGateway gateway) {
        this.gateway = gateway;
    }

    /**
     * Validate a SMS instance. Possible validations include:
     * - the length of the originator name
     * - the phone number
     * - the number of characters (length of the message) regarding SMS concatenation
     *
     * @param sms is the SMS instance to validate
     * @return true if the SMS instance could be validated and false if the SMS could not be validated.
     */
    @Override
    public boolean isValid(Sms sms) {

        ValidationResult originatorValidatorResult = OriginatorValidator.defaultValidator().validate(sms.getOriginator());
        if (!originatorValidatorResult.isValid()) {
            LOG.info("The originator name is not valid: " + originatorValidatorResult.getFailure());
            return false;
        }

        ValidationResult phoneNumberValidatorResult = DefaultPhoneNumberValidator.defaultValidator().validate(sms.getPhoneNumber());
        if (!phoneNumberValidatorResult.isValid()) {
            LOG.info("Phone number is not valid: " + phoneNumberValidatorResult.getFailure());
            return false;
        }

        try {
            // The allowed message length depends on whether the gateway supports multi-part
            // messages. This query may throw SmsGatewayException, so it sits inside the try block.
            ValidationResult smsMessageValidatorResult = SmsMessageValidator.defaultValidator(gateway.multiSmsMessageSupported()).validate(sms.getMessage());
            if (!smsMessageValidatorResult.isValid()) {
                LOG.info("SMS message is not valid: " + smsMessageValidatorResult.getFailure());
                return false;
            }
            // A flash SMS is rejected only when the gateway lacks flash support. Because of the
            // short-circuit, a non-flash SMS never queries the gateway here.
            if (sms.isFlashMessage() && !gateway.flashSmsMessageSupported()) {
                LOG.info("SMS is not allowed to use flash messages since it is not supported by the gateway.");
                return false;
            }
        } catch (SmsGatewayException e) {
            String msg = "Failed to invoke the SMS gateway.";
            LOG.error(LogTypes.SERVER_INFO_SYS, msg, e);
            // A gateway failure surfaces as an exception rather than as false. This lets callers
            // tell an unreachable gateway from an SMS that failed validation.
            throw new FailureException(msg, e);
        }
        return true;
    }

}
