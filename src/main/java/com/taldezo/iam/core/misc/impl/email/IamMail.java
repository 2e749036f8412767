/*
 * Holds the parts of one outgoing mail in final fields: three recipient lists, subject, text, an
 * HTML flag and an optional attachment file. The constructor replaces null recipient lists with
 * empty ones and copies the others. Later changes to the caller's lists therefore do not show up
 * here, and the getters return unmodifiable lists. getAllAddresses merges the three lists for
 * callers that need every recipient at once.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.google.common.collect.Streams;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** Encapsulates a mail. */
public class IamMail {

    private final List<InternetAddress> toAddresses;
    private final List<InternetAddress> ccAddresses;
    private final List<InternetAddress> bccAddresses;
    private final String subject;
    private final String messageText;
    private final boolean htmlBody;
    private final File attachmentFile;

    public IamMail(
            List<InternetAddress> toAddresses,
            List<InternetAddress> ccAddresses,
            List<InternetAddress> bccAddresses,
            String subject,
            String messageText,
            boolean htmlBody,
            File attachmentFile) {
        // List.copyOf throws NullPointerException for a null element, so every stored address is
        // non-null.
        this.toAddresses = toAddresses != null ? List.copyOf(toAddresses) : List.of();
        this.ccAddresses = ccAddresses != null ? List.copyOf(ccAddresses) : List.of();
        this.bccAddresses = bccAddresses != null ? List.copyOf(bccAddresses) : List.of();
        // Subject, text and attachment are stored as given and may be null.
        this.subject = subject;
        this.messageText = messageText;
        this.htmlBody = htmlBody;
        this.attachmentFile = attachmentFile;
    }

    /**
     * Concatenates to, cc and bcc in that order into a new list. Duplicates are kept, so an
     * address in both to and bcc appears twice.
     */
    public List<InternetAddress> getAllAddresses() {
        return Streams.concat(toAddresses.stream(), ccAddresses.stream(), bccAddresses.stream())
                .collect(Collectors.toList());
    }

    @SuppressFBWarnings(justification = "generated code")
    public List<InternetAddress> getToAddresses() {
        return toAddresses;
    }

    @SuppressFBWarnings(justification = "generated code")
    public List<InternetAddress> getCcAddresses() {
        return ccAddresses;
    }

    @SuppressFBWarnings(justification = "generated code")
    public List<InternetAddress> getBccAddresses() {
        return bccAddresses;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getSubject() {
        return subject;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getMessageText() {
        return messageText;
    }

    @SuppressFBWarnings(justification = "generated code")
    public boolean isHtmlBody() {
        return htmlBody;
    }

    @SuppressFBWarnings(justification = "generated code")
    public File getAttachmentFile() {
        return attachmentFile;
    }
}
