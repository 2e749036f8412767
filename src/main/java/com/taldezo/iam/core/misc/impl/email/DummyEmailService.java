/*
 * Replaces mail delivery with logging. Both send methods pass their arguments to one private
 * method. That method turns every recipient into a plain address string, joins each list and
 * writes the HTML flag, recipients, subject, body and any attachment path as a single INFO log
 * entry. A recipient address ending in the exception domain makes it throw EmailServiceException
 * before anything is logged, so callers can exercise their failure handling. Null recipient lists
 * count as empty. The private factory at the end gives Lombok a builder that returns a new
 * instance.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

@Plugin(
    description =
        "Logs the message details on INFO level instead of sending an email. Use the domain \"exception.com\" in any recipient (to, cc, bcc) to produce an {@link EmailServiceException}.")
public class DummyEmailService implements EmailService {

    private static final ELogger LOG = ELoggerFactory.getLogger(DummyEmailService.class);

    private static final String EXCEPTION_DOMAIN = "exception.com";

    @Override
    public void sendEmail(
            List<InternetAddress> toAddress,
            List<InternetAddress> ccAddresses,
            List<InternetAddress> bccAddresses,
            String subject,
            String body,
            boolean htmlBody)
            throws EmailServiceException {
        // This variant has no attachment, so null is passed and the attachment line is left out of
        // the log entry.
        printMessageDetails(
                toAddress, ccAddresses, bccAddresses, subject, body, htmlBody, /* attachmentFile */ null);
    }

    /**
     * Only the attachment's absolute path is logged; the file is neither opened nor checked for
     * existence.
     */
    public void sendEmail(
            List<InternetAddress> toAddress,
            List<InternetAddress> ccAddresses,
            List<InternetAddress> bccAddresses,
            String subject,
            String body,
            boolean htmlBody,
            File attachmentFile)
            throws EmailServiceException {
        printMessageDetails(toAddress, ccAddresses, bccAddresses, subject, body, htmlBody, attachmentFile);
    }

    private void printMessageDetails(
            List<InternetAddress> toAddress,
            List<InternetAddress> ccAddresses,
            List<InternetAddress> bccAddresses,
            String subject,
            String message,
            boolean html,
            File attachmentFile)
            throws EmailServiceException {
        // The lists are checked in the order to, cc, bcc, and the first matching address throws,
        // so a failing call logs nothing at all.
        List<String> toRcpts = new ArrayList<>();
        if (toAddress != null) {
            for (InternetAddress address : toAddress) {
                if (address.getAddress().endsWith(EXCEPTION_DOMAIN)) {
                    throw new EmailServiceException("fail!");
                }
                toRcpts.add(address.getAddress());
            }
        }
        List<String> ccRcpts = new ArrayList<>();
        if (ccAddresses != null) {
            for (InternetAddress address : ccAddresses) {
                if (address.getAddress().endsWith(EXCEPTION_DOMAIN)) {
                    throw new EmailServiceException("fail!");
                }
                ccRcpts.add(address.getAddress());
            }
        }
        List<String> bccRcpts = new ArrayList<>();
        if (bccAddresses != null) {
            for (InternetAddress address : bccAddresses) {
                if (address.getAddress().endsWith(EXCEPTION_DOMAIN)) {
                    throw new EmailServiceException("fail!");
                }
                bccRcpts.add(address.getAddress());
            }
        }

        // Lines are collected and then joined with newlines so that the whole message becomes one
        // log entry. An empty recipient list yields a bare label such as "Cc: " with nothing after
        // it.
        List<String> output = new ArrayList<>();
        output.add("Email sent by the DummyEmailService:");

        output.add("Html: " + html);
        output.add("To: " + StringUtils.join(toRcpts, ", "));
        output.add("Cc: " + StringUtils.join(ccRcpts, ", "));
        output.add("Bcc: " + StringUtils.join(bccRcpts, ", "));
        output.add("Subject: " + subject);
        output.add("Message: ");
        // A null body is kept in the list and appears as the text null in the joined output.
        output.add(message);

        if (attachmentFile != null) {
            output.add("Attachment file path: " + attachmentFile.getAbsolutePath());
        }

        LOG.info(String.join("\n", output));
    }

    /**
     * Lombok builds a builder class around this no-argument factory. Its build method just calls
     * the factory, so the builder has nothing to set.
     */
    @Builder
    @SuppressFBWarnings(justification = "generated code")
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private static DummyEmailService createDummyEmailService() { // NOSONAR
    	// this is a dummy implementation
        return new DummyEmailService();
    }
}
