package com.taldezo.iam.core.misc.notification;

/**
 * This class is responsible for notifying external subscribers about an event (in their
 * corresponding media). For that the user id is read out in the code of this class and
 * the subscriber is asked to send a notification to the user directly.
 *
 */
public interface EventNotificator {

    /**
     * Sends the notification to the external event subscriber regarding the given user and event.
     */
    void handleEvent(NotificationEvent notificationEvent) throws NotificationException;
}
