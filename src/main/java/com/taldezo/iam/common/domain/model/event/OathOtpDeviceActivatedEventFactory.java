/*
 * Declares two publish operations, each taking the UserId of the user the OATH OTP event concerns.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Publishes OATH OTP secret events.
 */
public interface OathOtpDeviceActivatedEventFactory {

    void publishOathOtpNewSecretActivatedEvent(UserId userId);

    void publishOathOtpSecretViewedEvent(UserId userId);
}
