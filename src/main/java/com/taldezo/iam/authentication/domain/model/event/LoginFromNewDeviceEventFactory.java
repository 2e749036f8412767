package com.taldezo.iam.authentication.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Reports logins from a new device for one user ID.
 */
public interface LoginFromNewDeviceEventFactory {

    /**
     * Publish the Login from New Device event and deliver it to the event sinks.
     *
     * @param userId the ID of the user who has logged in from new device.
     */
    void publishLoggedInFromNewDeviceEvent(UserId userId);
}
