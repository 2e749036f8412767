/*
 * Delivers one IamMail through one SMTP server configuration. sendMailWithServer first builds a
 * mail session from the server's protocol, timeouts, STARTTLS, authentication and debug settings.
 * The MimeMessageExtractor then turns the mail into a main message and an optional error message.
 * The main message is sent first, and the error message only after that succeeds. Each send opens
 * a new transport, connects with or without credentials and closes it again. A failure on the main
 * message surfaces as EmailServerUnavailableException carrying the server URI, which lets
 * EmailFailoverSender move to its next server. A failure on the error message is only logged.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.common.api.domain.model.exception.EmailServerUnavailableException;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.MessagingException;
import jakarta.mail.Provider;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.angus.mail.smtp.SMTPProvider;
import org.eclipse.angus.mail.smtp.SMTPSSLProvider;

@SuppressWarnings("all")
public class EmailSender {

    private static final ELogger LOG = ELoggerFactory.getLogger(EmailSender.class);

    /**
     * Builds the main and error MIME messages; it is set by the constructor at the end of the
     * class.
     */
    private final MimeMessageExtractor mimeMessageExtractor;

    /**
     * Send mail and error mail if needed.
     *
     * @throws com.taldezo.iam.common.api.domain.model.exception.EmailServerUnavailableException if
     *     email cannot be sent
     */
    public void sendMailWithServer(IamMail mail, SmtpServerConfig server) throws EmailServiceException {
        Session session = createSession(server);
        PreparedMessages preparedMessages = prepareEmail(mail, session);
        MimeMessage mainMessage = preparedMessages.getMainMessage();
        // The main message is sent before the error message is looked at, so if this call throws,
        // the error message is never sent.
        sendMessageWithServer(mainMessage, session, server);
        Optional<MimeMessage> errorMessage = preparedMessages.getErrorMessage();
        if (errorMessage.isPresent()) {
            sendErrorMessageWithServer(errorMessage.get(), session, server);
        }
    }

    @VisibleForTesting
    static Session createSession(SmtpServerConfig server) {
        // Session.getInstance returns a new session on each call, unlike getDefaultInstance, so
        // the properties of one server never carry over into an attempt with another.
        return Session.getInstance(createProperties(server));
    }

    @VisibleForTesting
    PreparedMessages prepareEmail(IamMail mail, Session session) throws EmailServiceException {
        LOG.debug("Preparing email...");
        // An EmailServiceException from the extractor propagates unchanged out of
        // sendMailWithServer, before any connection is opened.
        return mimeMessageExtractor.buildMimeMessage(mail, session);
    }

    /**
     * Catches every exception, including the EmailServerUnavailableException thrown by
     * sendMessageWithServer, so a failed error mail never fails a main send that has already gone
     * out.
     */
    private static void sendErrorMessageWithServer(MimeMessage errorMessage, Session session, SmtpServerConfig server) {
        try {
            sendMessageWithServer(errorMessage, session, server);
        } catch (Exception e) {
            // do not throw if error email cannot be sent but log exception
            try {
                // Reading recipients or subject can itself throw MessagingException; the inner
                // catch then logs the failure without those details.
                String recipients = Joiner.on(',').join(errorMessage.getAllRecipients());
                LOG.info(
                        String.format(
                                "Cannot send error mail with subject '%s' and to recipients '%s': %s",
                                errorMessage.getSubject(), recipients, e.getMessage()),
                        e);
            } catch (MessagingException me) {
                // cannot get recipients -> just log error without recipients in the message
                LOG.warn(
                        EDefaultLogType.GENERIC_LOG_TYPE,
                        "Cannot send error mail: " + me.getMessage() + appendCauseIfAvailable(me),
                        me);
            }
        }
    }

    private static void sendMessageWithServer(MimeMessage message, Session session, SmtpServerConfig server) {
        try {
            // ArrayUtils.isEmpty is true for both a null and a zero-length array, so a message
            // with no recipients is skipped and returns normally, the same as a successful send.
            if (ArrayUtils.isEmpty(message.getAllRecipients())) {
                LOG.info("Not sending email, as there are no recipients");
                return;
            }
            LOG.debug("Sending email...");

            // try-with-resources closes the transport after sending, also when sending fails. An
            // exception from close is a MessagingException as well and is wrapped below.
            try (Transport transport = createTransport(session, server)) {
                transport.sendMessage(message, message.getAllRecipients());
                LOG.info(String.format("Successfully sent email with subject '%s'.", message.getSubject()));
            }
        } catch (MessagingException e) {
            // Every MessagingException from connecting, sending or closing becomes this exception,
            // which is unchecked since the method declares no throws clause. The cause is kept.
            throw new EmailServerUnavailableException(
                    "SMTP exception: " + e.getMessage() + appendCauseIfAvailable(e),
                    server.getUri(),
                    e); // NOSONAR keep original cause
        }
    }

    /**
     * Follows getNextException down to the innermost exception and returns ": " plus its trimmed
     * message, or an empty string if that message is blank. For example, a MessagingException
     * whose next exception has the message " refused " yields ": refused".
     */
    private static String appendCauseIfAvailable(Exception e) {
        if (e instanceof MessagingException me && me.getNextException() != null) {
            return appendCauseIfAvailable(me.getNextException());
        }
        String message = StringUtils.trimToNull(e.getMessage());
        if (message == null) {
            return "";
        }
        return ": " + message;
    }

    private static Transport createTransport(Session session, SmtpServerConfig config) throws MessagingException {
        // The transport comes from an explicit provider object, so the configured protocol alone
        // picks the plain SMTP or the SSL SMTP implementation.
        Transport transport = session.getTransport(providerForProtocol(config.getProtocol()));
        LOG.debug(String.format("Connecting to %s...", config.getServerLogString()));
        // With authentication, the configured username and password are passed. Without it, null
        // credentials are passed and createProperties has not set the auth property.
        if (config.getAuthentication().isPresent()) {
            transport.connect(
                    config.getHost(),
                    config.getPort(),
                    config.getAuthentication().get().getUsername(),
                    config.getAuthentication().get().getPassword());
        } else {
            transport.connect(config.getHost(), config.getPort(), null, null);
        }
        return transport;
    }

    private static Provider providerForProtocol(EmailTransferProtocol protocol) {
        // The switch has no default, so adding an enum constant causes a compile error here until
        // the new constant is handled.
        return switch (protocol) {
            case SMTP -> new SMTPProvider();
            case SMTPS -> new SMTPSSLProvider();
        };
    }

    private static Properties createProperties(SmtpServerConfig config) {
        Properties props = new Properties();
        // For SMTPS the prefix is mail.smtps, which gives keys such as mail.smtps.timeout. These
        // match the protocol of the transport created for the same configuration.
        String prefix = "mail." + config.getProtocol().getTechnicalName();

        // Both timeouts are written as given; the mail library reads these keys as milliseconds.
        props.setProperty(prefix + ".timeout", Integer.toString(config.getReadTimeout()));
        props.setProperty(prefix + ".connectiontimeout", Integer.toString(config.getConnectionTimeout()));
        props.setProperty(prefix + ".starttls.enable", Boolean.toString(config.isUseStarttls()));

        if (config.getAuthentication().isPresent()) {
            props.setProperty(prefix + ".auth", "true");
            // The authentication object may add protocol-specific keys. putAll runs after the
            // fixed keys are set, so its entries can overwrite them.
            props.putAll(config.getAuthentication().get().additionalMailProperties(config.getProtocol()));
        }
        if (config.isDebugLoggingEnabled()) {
            // mail.debug turns on the library's protocol trace, and mail.debug.auth extends that
            // trace to the authentication commands.
            props.setProperty("mail.debug", "true");
            props.setProperty("mail.debug.auth", "true");
        }
        return props;
    }

    @SuppressFBWarnings(justification = "generated code")
    public EmailSender(MimeMessageExtractor mimeMessageExtractor) {
        this.mimeMessageExtractor = mimeMessageExtractor;
    }
}
