package com.taldezo.iam.common.api.domain.service.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.util.Collections;
import java.util.List;

public interface EmailService {

    /**
     * Sends an email message.
     *
     * @param toAddresses internet addresses to send to
     * @param ccAddresses internet addresses to send to
     * @param bccAddresses internet addresses to send to
     * @param subject email subject
     * @param body email body; as html if <code>sendAsHtml</code>
     * @param sendAsHtml flag to send as HTMl
     * @throws EmailServiceException
     */
    void sendEmail(List<InternetAddress> toAddresses, List<InternetAddress> ccAddresses,
                   List<InternetAddress> bccAddresses, String subject, String body,
                   boolean sendAsHtml) throws EmailServiceException;

    /**
     * Convenience overload for a single recipient with no cc or bcc recipients.
     */
    default void sendEmail(final EmailAddress toAddress,
                   final String subject, final String body,
                   final boolean sendAsHtml) throws EmailServiceException {
        try {
            // InternetAddress parses the value and throws AddressException if the address syntax
            // is invalid.
            sendEmail(List.of(new InternetAddress(toAddress.value())),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    subject,
                    body,
                    sendAsHtml);
        } catch (final AddressException e) {
            // A malformed address is wrapped in FailureException rather than reported as
            // EmailServiceException.
            throw new FailureException(e);
        }
    }
    /**
     * Same as the six-argument sendEmail, plus one file sent as an attachment.
     */
    void sendEmail(List<InternetAddress> toAddresses, List<InternetAddress> ccAddresses,
                   List<InternetAddress> bccAddresses, String subject, String body,
                   boolean sendAsHtml, File attachment) throws EmailServiceException;
}
