/*
 * Sends the current known user an email with a link to continue in another flow, all within
 * initialize. It resolves the user id and skips sending when the stealth indicator is active.
 * Otherwise it reads and validates the recipient address, gets a continuation token for the
 * configured target flow and validity, turns the token into a link, and mails it through the email
 * service from the settings. All dependencies except the logger are Providers resolved inside the
 * call, not at construction.
 */
package com.taldezo.iam.flow.shared.domain.model.step.continuation;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.message.EmailMessageProvider;
import com.taldezo.iam.flow.shared.application.configuration.continuation.SendEmailLinkStepConfig;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * A flow step which can be added to a private self-service flow to send an email with a link to continue the flow in a public self-service flow.
 */
@LogicForConfig(SendEmailLinkStepConfig.class)
@Builder
public final class SendEmailLinkStep implements FlowStep {

    private final Provider<PrincipalInfo> user;
    private final Provider<SendEmailLinkStepSettings> settings;
    private final Provider<FlowContinuationTokenService> tokenService;
    private final Provider<ValueProvider<String>> recipientAddressProvider;
    private final Provider<EmailMessageProvider> messageProvider;
    private final Provider<EmailContinuationLinkFactory> emailContinuationLinkFactory;
    private final Provider<StealthModeIndicator> stealthModeIndicator;
    private final HelpdeskLogger logger;

    @Inject
    public SendEmailLinkStep(
            Provider<PrincipalInfo> user,
            Provider<SendEmailLinkStepSettings> settings,
            Provider<FlowContinuationTokenService> tokenService,
            Provider<ValueProvider<String>> recipientAddressProvider,
            Provider<EmailMessageProvider> messageProvider,
            Provider<EmailContinuationLinkFactory> emailContinuationLinkFactory,
            Provider<StealthModeIndicator> stealthModeIndicator,
            HelpdeskLogger logger) {

        this.user = user;
        this.settings = settings;
        this.tokenService = tokenService;
        this.recipientAddressProvider = recipientAddressProvider;
        this.messageProvider = messageProvider;
        this.emailContinuationLinkFactory = emailContinuationLinkFactory;
        this.stealthModeIndicator = stealthModeIndicator;
        this.logger = logger;
    }

    @Override
    public String getDescription() {
        return "Send Email Link Step";
    }

    @Override
    public StepResult initialize() {
        // An unknown identity ends the step with a FailureException rather than a failed result,
        // because the token and the log entries both need the user id.
        var userId = user.get()
                .getKnownIdentity()
                .orElseThrow(() -> new FailureException("User identity must be known to send continuation link"))
                .id();

        // In stealth mode the step reports the same plain success as a real send, without creating
        // a token or sending anything.
        if (stealthModeIndicator.get().isInStealthMode()) {
            logger.log(userId, "Not sending email to user "+LogUtil.quote(userId)+" because Stealth Mode is active.");
            return stepResultFactory().success().build();
        }

        var recipientAddress = determineEmailAddress(userId);
        // A missing or invalid address fails the step with NO_VALID_TOKEN. No token is created in
        // that case, because createLink runs only after this check.
        if (recipientAddress.isEmpty()) {
            return stepResultFactory()
                    .fail(GenericStepError.NO_VALID_TOKEN)
                    .build();
        }

        var link = createLink(userId);
        sendEmail(recipientAddress.get(), link);

        logger.log(userId, "Sent email to "+LogUtil.quote(recipientAddress.get().value())
                +" with link to continue process in public self-service flow "+LogUtil.quote(settings.get().targetFlowId().getFlowId()));

        return stepResultFactory()
                .success()
                .build();
    }

    /**
     * Returns empty, and logs why, when the value is null, blank or whitespace-only, or when
     * EmailAddress.emailAddress rejects it. For example, "   " stops at the blank check and never
     * reaches validation.
     */
    private Optional<EmailAddress> determineEmailAddress(UserId userId) {
        var emailAddress = recipientAddressProvider.get().getValue();
        if (StringUtils.isBlank(emailAddress)) {
            logger.log(userId, "Unable to send email with link since no email address is available.");
            return Optional.empty();
        }

        var validated = EmailAddress.emailAddress(emailAddress);
        if (validated.isEmpty()) {
            logger.log(userId, "Unable to send email with link since the email address is not valid: "+emailAddress);
        }
        return validated;
    }

    /**
     * Binds the token to this user, the configured target flow and the configured validity
     * duration, then lets the link factory build the URI the email will carry.
     */
    private URI createLink(UserId userId) {
        var token = tokenService.get().createContinuationToken(
                userId,
                settings.get().targetFlowId(),
                settings.get().validity());

        return emailContinuationLinkFactory.get().createLink(token);
    }

    private void sendEmail(EmailAddress recipient, URI link) {
        var subject = messageProvider.get().generateSubject();
        // The same sendAsHtml flag drives both body generation and sending, so the body format
        // matches how the email service is told to send it.
        var body = messageProvider.get().generateBody(link, settings.get().sendAsHtml());

        try {
           settings.get().emailService().sendEmail(recipient, subject, body, settings.get().sendAsHtml());
        } catch (EmailServiceException e) {
            throw new FailureException("Failed to send email", e);
        }
    }

}
