/*
 * Sends SMS through an SMPP server, using a fresh session for each message. sendSms first takes a
 * permit from a fair semaphore sized by the configured maximum number of sessions, which caps how
 * many sessions are bound at once. It then binds a session, builds a SubmitSm with the configured
 * address types, charset and data coding, and submits it with the send timeout. A non-zero command
 * status is rejected. The session is unbound, closed and destroyed on every path, and the permit
 * is released afterwards. close destroys the underlying client.
 */
package com.taldezo.iam.common.domain.service.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.exception.SmsGatewayUnavailableException;
import com.taldezo.iam.common.domain.model.sms.SmppSmsGatewayConfiguration;
import com.taldezo.iam.core.domain.model.sms.SmppTon;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppSession;
import com.cloudhopper.smpp.impl.DefaultSmppClient;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.type.Address;
import com.cloudhopper.smpp.type.RecoverablePduException;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppInvalidArgumentException;
import com.cloudhopper.smpp.type.SmppTimeoutException;
import com.cloudhopper.smpp.type.UnrecoverablePduException;
import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.Strings;

/**
 * SMS gateway is a wrapper for an external SMPP server. It enables sending SMS over the SMPP Protocol. To send SMS, use method {@link #sendSms}.
 */
public final class SmppSmsGateway implements Closeable {

    private static final ELogger LOG = ELoggerFactory.getLogger(SmppSmsGateway.class);

    private final DefaultSmppClient defaultSmppClient;
    private final SmppSmsGatewayConfiguration config;
    /**
     * Fair mode hands out permits to waiting threads in arrival order, so no sender is starved
     * while all sessions are in use.
     */
    private final Semaphore availableSessions;

    public SmppSmsGateway(SmppSmsGatewayConfiguration config) {
        defaultSmppClient = new DefaultSmppClient();
        this.config = config;
        this.availableSessions = new Semaphore(config.getMaxNumberOfSessions(), true);
    }

    @Override
    public void close() {
        // Sessions are never kept between sends, so destroying the client is the only cleanup done
        // here.
        defaultSmppClient.destroy();
        LOG.debug("Closed SmppSmsGateway instance.");
    }

    private SmppSession bindSmppSession() throws SmppTimeoutException, UnrecoverablePduException, SmppChannelException, InterruptedException {
        // Each call binds a new session with the configured session settings. Sessions are not
        // pooled or reused.
        SmppSession smppSession = defaultSmppClient.bind(config.getSmppSessionConfiguration());
        LOG.debug("SMPP session was bound with state: \"" + smppSession.getStateName() + "\"");
        return smppSession;
    }

    private void releaseSmppSession(SmppSession smppSession) {
        // The session is still null if binding threw. This check lets the finally block in
        // sendSmsInternal call this method without a guard.
        if (smppSession != null) {
            // Waits up to 5000 ms for the unbind before closing and destroying the session.
            smppSession.unbind(5000L);
            smppSession.close();
            smppSession.destroy();
        }
    }

    /**
     * Sends an SMS to the provided mobile number
     *
     * @param originator is the sender of the message
     * @param phoneNr is the receiver of the SMS as provided by the original phone number
     * @param message is the text to send to the recipient
     * @param isFlashMsg set this to true, if the message should be sent as flash message
     * @return the SMPP messageId of the sent message
     */
    public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) {
        try {
            availableSessions.acquire();
        } catch (InterruptedException e) {
            // No permit was obtained when the wait is interrupted. The method therefore throws
            // before reaching the try/finally that releases a permit.
            throw new FailureException("error while acquiring a permit for a session to send SMS", e);
        }
        try {
            return sendSmsInternal(originator, phoneNr, message, isFlashMsg);
        } finally {
            // Release happens only after a successful acquire and also when sending throws, so the
            // permit count stays balanced.
            availableSessions.release();
        }
    }
    private String sendSmsInternal(String originator, String phoneNr, String message, boolean isFlashMsg) {
        // Starts as null so that the finally block can still run when bindSmppSession throws.
        SmppSession smppSession = null;
        try {
            smppSession = bindSmppSession();

            SubmitSm submitMsg = prepareMessage(originator, phoneNr, message, isFlashMsg);

            SubmitSmResp submitResp = smppSession.submit(submitMsg, config.getSendTimeout());

            // In SMPP a command status of 0 means success. Any other value throws a
            // FailureException. The catch clause below handles only SMPP exceptions, so this one
            // propagates unchanged, and the session is still released.
            if (submitResp.getCommandStatus() != 0) {
                LOG.warn(LogTypes.SMS_GATEWAY, "The SMS could not be sent. SMPP session name is: \""+config.getSessionName()+"\" command_status is: \""
                    + submitResp.getCommandStatus() + "\" command_status description is: \"" + Objects.toString(submitResp.getResultMessage(), "<empty>") + "\"");
                throw new FailureException("Error while sending SMS: Code " + submitResp.getCommandStatus() + ": " + submitResp.getResultMessage());
            }

            LOG.debug("SMPP session name is: \"" + config.getSessionName() + "\" command_status is: \"" + submitResp.getCommandStatus() +
                "\" command_status description is: \"" + Objects.toString(submitResp.getResultMessage(),"<empty>") + "\"");

            return submitResp.getMessageId();

        } catch (RecoverablePduException | UnrecoverablePduException | SmppTimeoutException | SmppChannelException | InterruptedException e) {
            // Protocol, timeout, channel and interruption errors all become
            // SmsGatewayUnavailableException, carrying the configured service URI.
            throw new SmsGatewayUnavailableException("Error while sending SMS to SMPP Gateway:" + e.getMessage(), config.getServiceUri(), e);
        } finally {
            releaseSmppSession(smppSession);
        }
    }

    private SubmitSm prepareMessage(String originator, String phoneNr, String message, boolean isFlashMsg) {
        try {
            SubmitSm submitMsg = new SubmitSm();

            // Both addresses use the configured type of number and numbering plan. The numbers are
            // normalized so they match an international type of number.
            submitMsg.setSourceAddress(new Address(config.getSourceTon(), config.getSourceNpi(), normalizeNumber(originator, config.getSourceTon())));
            submitMsg.setDestAddress(new Address(config.getDestTon(), config.getDestNpi(), normalizeNumber(phoneNr, config.getDestTon())));
            // The text is encoded into bytes with the configured charset before it is set as the
            // short message.
            submitMsg.setShortMessage(CharsetUtil.encode(message, config.getCharset()));

            // Store the DCS of the configuration for further manipulation in case of a flash message
            byte dataCodingScheme = config.getDataCodingScheme().getValue();
            if (isFlashMsg) {
                switch (config.getFlashMode()) {
                    case DCS_CODE_F0:
                        // Sets the upper four bits of the configured data coding. For example,
                        // 0x00 becomes 0xF0.
                        dataCodingScheme |= 0xf0;
                        break;

                    // flag the message via the destination address subunit
                    case DEST_ADDR_SUBUNIT:
                        // This mode marks the message with a dest_addr_subunit optional parameter
                        // (tag 0x0005, value 1) and leaves the data coding unchanged.
                        Tlv destAddrSubunit = new Tlv((short) 0x0005, new byte[] { 1 }, "dest_addr_subunit");
                        submitMsg.setOptionalParameter(destAddrSubunit);
                        break;

                    case DCS_CODE_10:
                        // Sets bit 0x10 of the configured data coding. For example, 0x08 becomes
                        // 0x18.
                        dataCodingScheme |= 0x10;
                        break;

                    // A flash request is dropped here and the message is sent like a normal SMS.
                    case IGNORE_FLASH:
                        // nothing to do here
                        break;

                    default:
                        throw new FailureException("Unknown flash mode: " + config.getFlashMode());
                }
            }
            // This is set after the switch so that any flash bits are applied. A non-flash message
            // keeps the configured value unchanged.
            submitMsg.setDataCoding(dataCodingScheme);

            return submitMsg;
        } catch (SmppInvalidArgumentException e) {
            // Invalid argument errors from building the addresses or the message are reported as a
            // FailureException rather than as gateway unavailability.
            throw new FailureException("Invalid message for SMPP gateway: " + e.getMessage(), e);
        }
    }

    private static String normalizeNumber(String number, byte ton) {
        if (ton == SmppTon.INTERNATIONAL.getValue()) {
            // With an international type of number, "+4912345" and "004912345" both become
            // "4912345". A number with neither prefix is returned unchanged.
            return number.startsWith("+") ? Strings.CS.removeStart(number, "+") : Strings.CS.removeStart(number, "00");
        } else {
            return number;
        }
    }

    /**
     * Lets tests inject the client and the semaphore directly instead of deriving them from the
     * configuration.
     */
    @VisibleForTesting
    SmppSmsGateway (DefaultSmppClient smppClient, SmppSmsGatewayConfiguration config, Semaphore semaphore) {
        this.defaultSmppClient = smppClient;
        this.config = config;
        this.availableSessions = semaphore;
    }
}
