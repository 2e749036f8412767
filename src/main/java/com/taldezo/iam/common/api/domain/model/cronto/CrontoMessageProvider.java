package com.taldezo.iam.common.api.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.cronto.CrontoMessageProviderConfig;

import java.util.Optional;

/**
 * Provides Cronto Messages.
 * 
 *
 */
@LogicForConfig(CrontoMessageProviderConfig.class)
public interface CrontoMessageProvider {

    /**
     * Returns a default message to display as Cronto Message.
     * 
     * @param details
     *            provided information used by the Cronto Message Provider to compute a dynamic message, maybe used by the message provider e.g.
     *            for some kind of stepup consent.
     * @return Returns CrontoTransactionInformation to be used as a Cronto Message.
     */
    CrontoTransactionInformation generateCrontoMessage(Optional<String> details);

    /**
     * Returns a default message to display as Cronto push notification
     * 
     * @param details
     *            provided information used by the Cronto Push Info Provider to compute a dynamic message, may be used by the message provider e.g.
     *            for some kind of stepup consent.
     * @return Returns CrontoPushInformation to be used as push notification.
     */
    CrontoPushInformation generateCrontoPushInformation(Optional<String> details);

}
