/*
 * Sends each SMS through an ordered list of SMS gateways, moving to the next one when a gateway
 * fails and remembering across calls which one last worked. sendSms first asks
 * isItNecessaryToRevertToPrimaryGateway whether to jump back to index 0, then loops from
 * lastWorkingGatewayIndex, wrapping around, and records when index 0 fails.
 * lastWorkingGatewayIndex and primaryGatewayFailedTimestamp are instance state shared by all
 * calls; afterConfigActivation resets both. The flash and multi-SMS capability queries combine the
 * answers of all listed gateways.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.common.api.domain.model.exception.SmsGatewayUnavailableException;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * This SMS gateway plugin tries a list of SMS plugins, if one of them fails the next one is tried.
 */
@Plugin(displayName = "Failover SMS Gateway",
        description = "This SMS gateway plugin is used to specify multiple plugins in a failover setting."
)
public class FailoverSmsGateway implements SmsGateway {
    private static final ELogger LOGGER = ELoggerFactory.getLogger(FailoverSmsGateway.class);

    /**
     * Index 0 is the primary gateway that the revert timeout targets; with an empty list the first
     * get in sendSms throws IndexOutOfBoundsException.
     */
    @PluginListProperty(description = "SMS gateway plugins to use in the specified order for failover: " +
            "If the first fails, the second is tried and so on.",
            optional = false,
            minElements = 1)
    private List<SmsGateway> smsGateways;

    /**
     * Null turns reverting off entirely, so sending stays on whichever index last worked until
     * that gateway fails.
     */
    @IntegerProperty(description = "Timeout in milliseconds after which the <b>first</b> gateway in the " +
            "list is tried again, even though another gateway could be reached recently. This is used to " +
            "prioritize the first gateway and make sure the current client doesn't permanently switch to another " +
            "gateway even though the first one could be available again. If not set, Airlock IAM will just " +
            "keep using the last working gateway until it fails.", optional = true, exampleValues = 3600000,
            minValue = 100)
    private Integer /* Nullable */ revertToPrimaryTimeout;

    /**
     * Stateful vars.
     */
    private int lastWorkingGatewayIndex;
    /**
     * Overwritten on each failure of index 0 and cleared on revert or activation, so a revert
     * waits a full timeout after the most recent primary failure.
     */
    private Long /* Nullable */ primaryGatewayFailedTimestamp;

    /**
     * @param smsGateways            List of gateways to be used
     * @param revertToPrimaryTimeout Timeout in milliseconds after which the first plugin in the list will be
     *                               tried again, even though another plugin could be reached recently.
     */
    public FailoverSmsGateway(final List<SmsGateway> smsGateways, Integer revertToPrimaryTimeout) {
        this.smsGateways = smsGateways;
        this.revertToPrimaryTimeout = revertToPrimaryTimeout;
    }

    /**
     * Resets failover state so a newly activated configuration starts at the primary; instances
     * from the constructor or builder get the same starting values from Java defaults.
     */
    @AfterConfigActivation
    void afterConfigActivation() {
        lastWorkingGatewayIndex = 0;
        primaryGatewayFailedTimestamp = null;
    }

    /**
     * Delivery status is not supported by this gateway.
     *
     * @param messageId the message id (ignored).
     * @return DeliveryStatus UNKNOWN
     */
    @Override
    public SmsGateway.DeliveryStatus getDeliveryStatus(String messageId) {
        return SmsGateway.DeliveryStatus.UNKNOWN;
    }

    /**
     * Try all SMS gateways if necessary, starting with the last one that was used successfully.
     *
     * @return null
     * @throws SmsGatewayException If none of the SMS gateways worked
     */
    @Override
    public String sendSms(final String originator, final String phoneNr, final String message, final boolean isFlashMsg)
            throws SmsGatewayException {

        // The revert happens before the loop, so once the timeout has passed the primary gets one
        // fresh attempt; if it fails again its timestamp is renewed and the next gateway is tried
        // in the same call.
        if (isItNecessaryToRevertToPrimaryGateway()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Reverting to primary gateway since at least " + revertToPrimaryTimeout
                        + " ms have passed since the last failure of that gateway.");
            }
            lastWorkingGatewayIndex = 0;
            primaryGatewayFailedTimestamp = null;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Trying gateway " + (lastWorkingGatewayIndex + 1) + "/" + smsGateways.size());
        }

        // Limits each call to one attempt per gateway; e.g. with three gateways and start index 1
        // the order is 1, 2, 0, and if all fail the index wraps back to 1.
        int failedGateways = 0;
        for (;;) {
            SmsGateway gateway = smsGateways.get(lastWorkingGatewayIndex);
            try {
                // The underlying gateway's message id is discarded; success leaves
                // lastWorkingGatewayIndex on this gateway for the next call.
                gateway.sendSms(originator, phoneNr, message, isFlashMsg);
                break;
            } catch (SmsGatewayException | SmsGatewayUnavailableException e) {
                // Only these two exception types trigger failover; any other exception from a
                // gateway propagates at once and leaves the index where it was.
                LOGGER.warn(LogTypes.SERVER_INFO_SYS, "Error sending SMS message using plugin with index " +
                        lastWorkingGatewayIndex + " (type: " + gateway.getClass().getName() + "): ", e);
                // Only failures of index 0 set the timestamp, because the revert timeout is
                // measured from the primary's last failure.
                if (lastWorkingGatewayIndex == 0) {
                    primaryGatewayFailedTimestamp = System.currentTimeMillis();
                }
                // The modulo wraps an index past the end back to the primary.
                lastWorkingGatewayIndex = (lastWorkingGatewayIndex + 1) % smsGateways.size();
                failedGateways++;
                if (failedGateways >= smsGateways.size()) {
                    // The exception checked is the one from the last gateway tried; if it is
                    // SmsGatewayUnavailableException it is rethrown with its type, otherwise a
                    // generic exception naming every configured plugin is thrown.
                    ExceptionUtils.rethrowIfInstanceOf(e, SmsGatewayUnavailableException.class);
                    throw new SmsGatewayException("Plugin was unable to send SMS message using any of the " +
                            "configured SMS gateways: " + formatPluginList(smsGateways));
                }
            }
        }
        return null;
    }

    private boolean isItNecessaryToRevertToPrimaryGateway() {
        // Long plus Integer is evaluated in long arithmetic; e.g. a primary failure at 1000 with
        // timeout 3600000 triggers a revert only once the clock passes 3601000. A one-element list
        // never reverts, since index 0 is then the only gateway.
        return primaryGatewayFailedTimestamp != null &&
                revertToPrimaryTimeout != null &&
                smsGateways.size() > 1 &&
                primaryGatewayFailedTimestamp + revertToPrimaryTimeout < System.currentTimeMillis();
    }

    @Override
    public boolean deliveryStatusSupported() {
        return false;
    }

    /**
     * Returns true if all plugins in the list support flash SMS, false otherwise.
     */
    @Override
    public boolean flashSmsMessageSupported() throws SmsGatewayException {
        // The && short-circuits, so after the first gateway answering false the rest are not
        // queried; an empty list yields true. multiSmsMessageSupported applies the same rule.
        boolean result = true;

        for (SmsGateway gw : smsGateways) {
            result = result && gw.flashSmsMessageSupported();
        }

        return result;
    }

    /**
     * Returns true if all plugins in the list support multi-SMS, false otherwise.
     */
    @Override
    public boolean multiSmsMessageSupported() throws SmsGatewayException {
        boolean result = true;

        for (SmsGateway gw : smsGateways) {
            result = result && gw.multiSmsMessageSupported();
        }

        return result;
    }

    /**
     * Helper that returns a list of the available plugins for logging output.
     */
    private String formatPluginList(final List<SmsGateway> pluginList) {
        // Produces text like "a.B[0], c.D[1], ", with the separator also after the last entry.
        final StringBuilder sb = new StringBuilder();

        int index = 0;
        for (SmsGateway gw : pluginList) {
            sb.append(gw.getClass().getName());
            sb.append('[').append(index).append("], ");
            index++;
        }

        return sb.toString();
    }

    /**
     * Replaces the list without resetting lastWorkingGatewayIndex or the failure timestamp.
     */
    @VisibleForTesting
    void setSmsGateways(List<SmsGateway> smsGatewaysArg) {
        this.smsGateways = smsGatewaysArg;
    }

    @VisibleForTesting
    void setRevertToPrimaryTimeout(Integer revertToPrimaryGateway) {
        this.revertToPrimaryTimeout = revertToPrimaryGateway;
    }

    @SuppressFBWarnings(justification = "generated code")
    public static FailoverSmsGatewayBuilder builder() {
        return new FailoverSmsGatewayBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public FailoverSmsGateway() {
    }

    /**
     * Passes the list and timeout to the public constructor on build(); the list reference is
     * stored as given.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class FailoverSmsGatewayBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private List<SmsGateway> smsGateways;
        @SuppressFBWarnings(justification = "generated code")
        private Integer revertToPrimaryTimeout;

        @SuppressFBWarnings(justification = "generated code")
        FailoverSmsGatewayBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public FailoverSmsGatewayBuilder smsGateways(final List<SmsGateway> smsGateways) {
            this.smsGateways = smsGateways;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public FailoverSmsGatewayBuilder revertToPrimaryTimeout(final Integer revertToPrimaryTimeout) {
            this.revertToPrimaryTimeout = revertToPrimaryTimeout;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public FailoverSmsGateway build() {
            return new FailoverSmsGateway(this.smsGateways, this.revertToPrimaryTimeout);
        }

        @SuppressFBWarnings(justification = "generated code")
        @Override
        public String toString() {
            return "FailoverSmsGateway.FailoverSmsGatewayBuilder(smsGateways=" + this.smsGateways + ", revertToPrimaryTimeout=" + this.revertToPrimaryTimeout + ")";
        }
    }
}
