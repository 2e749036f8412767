/*
 * Sends one email to a single recipient, with subject and body looked up by resource key for the
 * given locale and filled in with the caller's variables through StringResourceProvider, then
 * passed to EmailService. The subject is translated first, then the body, and only then is the
 * message sent, so a missing translation stops the send. Body variables go through
 * HtmlEscapingUtil.sanitize with the escaping flag true only when sendAsHtml and
 * htmlEscapingEnabled are both set. Email service and address parsing failures are rethrown as
 * FailureException.
 */
package com.taldezo.iam.common.domain.service.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.core.misc.impl.email.HtmlEscapingUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Builder;

/**
 * Implementation of {@link EmailSenderService} which sends emails to a single recipient.
 * Email content is determined by resource keys and translated with values provided via input parameters.
 */
@Builder
public final class EmailSenderServiceImpl implements EmailSenderService {

    private static final ELogger LOG = ELoggerFactory.getLogger(EmailSenderServiceImpl.class);

    private final String subjectResourceKey;
    private final String bodyResourceKey;
    private final boolean sendAsHtml;
    private final boolean htmlEscapingEnabled;
    private final EmailService emailService;
    private final StringResourceProvider stringResourceProvider;

    @Override
    public void sendEmail(final EmailAddress recipientAddress,
            final Locale language,
            final Map<String, Object> variables) {
        try {
            // The subject gets the raw variables, unlike the body below.
            final String subject = translate(subjectResourceKey, language, variables);

            final String body = translate(
                    bodyResourceKey,
                    language,
                    HtmlEscapingUtil.sanitize(variables, sendAsHtml && htmlEscapingEnabled));

            // The recipient is the only To address, with empty CC and BCC lists, and sendAsHtml
            // also tells the service which body format to use; the InternetAddress constructor
            // throws AddressException for a malformed value.
            emailService.sendEmail(
                    List.of(new InternetAddress(recipientAddress.value())),
                    List.of(), List.of(), subject, body, sendAsHtml);

        } catch (EmailServiceException e) {
            throw new FailureException("Failed to send channel verification email: " + e.getMessage(), e);
        } catch (AddressException e) {
            // The address appears only in this debug line, passed through LogUtil.logSafeString;
            // the thrown exception carries neither the address nor the cause.
            LOG.debug("Invalid email address: " + LogUtil.logSafeString(recipientAddress.value()));
            throw new FailureException("Invalid email address.");
        }
    }

    private String translate(
            final String key,
            final Locale language,
            final Map<String, Object> variables) {

        // An empty Optional from the provider becomes a FailureException naming the key.
        return stringResourceProvider.translateResourceKey(language, key, variables)
                .orElseThrow(() -> new FailureException("Cannot translate template key: " + key));
    }
}
