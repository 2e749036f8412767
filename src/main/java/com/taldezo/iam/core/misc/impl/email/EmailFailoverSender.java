package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.common.api.domain.model.exception.EmailServerUnavailableException;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends an IAM mail (see {@link IamMail}) using a selection of available servers (see {@link
 * SmtpServerConfig}). First, the last known working server will be tried. If this fails, servers
 * will be tried in the configured order, starting with the server next to the last known working
 * one. If all servers fail, an exception will be thrown.
 */
public class EmailFailoverSender {

    private static final ELogger LOG = ELoggerFactory.getLogger(EmailFailoverSender.class);

    private final EmailSender internalSender;

    private final List<SmtpServerConfig> servers;
    /**
     * Shared across calls and threads. It holds the index of the server that last succeeded,
     * starting at 0, and later sends start from it.
     */
    private final AtomicInteger lastKnownWorkingServerIndex;

    public EmailFailoverSender(EmailSender internalSender, List<SmtpServerConfig> servers) {
        // At least one server is required. With an empty list, get() and the modulo step below
        // would fail.
        Preconditions.checkArgument(!servers.isEmpty());
        this.internalSender = internalSender;
        // The list is copied so the range of valid indexes cannot change after construction.
        this.servers = List.copyOf(servers);
        this.lastKnownWorkingServerIndex = new AtomicInteger(0);
    }

    /**
     * @throws com.taldezo.iam.common.api.domain.model.exception.EmailServerUnavailableException if
     *     email cannot be sent on any of the configured servers
     */
    public void sendMail(IamMail mail) {
        // This snapshot is the stop condition, so the loop ends even if other threads update the
        // shared index in the meantime.
        int firstAttemptedServerIndex = lastKnownWorkingServerIndex.get();
        int currentServerIndex = firstAttemptedServerIndex;
        while (true) {
            SmtpServerConfig server = servers.get(currentServerIndex);
            try {
                LOG.info(String.format("Trying to send email with server %s...", server.getHost()));
                internalSender.sendMailWithServer(mail, server);
                lastKnownWorkingServerIndex.set(currentServerIndex);
                return;
            } catch (EmailServiceException | EmailServerUnavailableException e) {
                // The index wraps around. With 3 servers and a start at 2, the order is 2, 0, 1,
                // and then it is back at 2 and throws.
                currentServerIndex = (currentServerIndex + 1) % servers.size();
                String message =
                        String.format(
                                "Could not send email with server %s: %s", server.getHost(), e.getMessage());
                LOG.info(message);
                if (currentServerIndex == firstAttemptedServerIndex) {
                    LOG.warn(
                            EDefaultLogType.GENERIC_LOG_TYPE,
                            "Could not send email with any of the configured servers.");
                    // Only the last server's message and URI are carried. Exceptions not caught
                    // here propagate at once without trying further servers.
                    throw new EmailServerUnavailableException(message, server.getUri(), e);
                }
            }
        }
    }

    @VisibleForTesting
    public EmailSender getInternalSender() {
        return internalSender;
    }
}
