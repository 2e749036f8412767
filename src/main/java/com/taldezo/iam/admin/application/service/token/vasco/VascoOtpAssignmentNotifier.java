/*
 * Sends an optional notification to a user after a Vasco OTP device was assigned to them, and
 * records the outcome in the helpdesk log. When no Notifier is configured, the call returns at
 * once without logging anything. Otherwise the user ID and device serial fill a variable bean that
 * is handed to the notifier. A persistence or notifier failure is logged rather than thrown, so
 * the caller never sees it.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.notification.VascoNotifierVariableBean;
import com.taldezo.iam.core.misc.impl.notification.VascoNotifierVariableBean.Variable;
import com.taldezo.iam.core.misc.notification.Notifier;
import com.taldezo.iam.core.misc.notification.NotifierException;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;

/**
 * Notifies the Vasco OTP token assignee.
 */
@Builder
public class VascoOtpAssignmentNotifier {

    /**
     * Empty when no notifier is available; each call checks this first.
     */
    private final Optional<Notifier> notifier;
    private final HelpdeskLogger logger;


    @Inject
    public VascoOtpAssignmentNotifier(Optional<Notifier> notifier, HelpdeskLogger logger) {
        this.notifier = notifier;
        this.logger = logger;
    }


    /** Notify the user about a Vasco OTP device assignment. */
    public void notifyUserAboutAssignment(String userId, VascoOtpDeviceId deviceId) {

        if (!notifier.isPresent()) {
            return;
        }

        // The bean carries the values the notifier substitutes into its message: the user ID as
        // username and the device ID string as serial.
        VascoNotifierVariableBean notifierVariableBean = new VascoNotifierVariableBean();
        notifierVariableBean.setValue(Variable.USERNAME, userId);
        notifierVariableBean.setValue(Variable.SERIALID, deviceId.asString());

        try {
            notifier.get().notifyUser(userId, notifierVariableBean);
            logger.log(userId, "User was notified that Vasco OTP device " + deviceId.asString() + " was assigned.");

        } catch (PersisterException | NotifierException e) {
            logger.log(userId,
                       "User could NOT be notified that Vasco OTP device " + deviceId.asString() + " was assigned: " +
                       e.getMessage());
        }
    }
}
