package com.taldezo.iam.core.misc.notification;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.notification.AbstractNotifierVariableBean;

/**
 * This class is responsible for notifying users. For that the user id is read out in the code of this class
 * and the message is sent directly to the user.
 *
 */
public interface Notifier {

    /**
     * Sends a notification for the given user using the given information for the notification messages.
     *
     * @param userId user to be notified.
     * @param notificationData notification data.
     * @throws PersisterException error reading from the Persister.
     * @throws NotifierException error during notification handling logic.
     */
    void notifyUser(String userId, AbstractNotifierVariableBean notificationData) throws PersisterException, NotifierException;
}
