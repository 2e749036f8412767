/*
 * Sends a notification email when the flow step is initialized. It takes the recipient from a
 * value provider and checks that it parses as an email address. It then builds the template
 * variables and sends the mail in the current locale. The step reports success once the send call
 * returns. The variables are "NOW" plus the entries from every configured ValueMapProvider.
 */
package com.taldezo.iam.flow.shared.domain.model.step.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.service.email.EmailSenderService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.step.email.EmailNotificationStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@LogicForConfig(EmailNotificationStepConfig.class)
public final class EmailNotificationStep implements FlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(EmailNotificationStep.class);

    private final EmailSenderService emailSenderService;
    private final ValueProvider<String> recipientAddressProvider;
    private final List<ValueMapProvider> valueMapProviders;
    private final Provider<Locale> language;

    @Inject
    public EmailNotificationStep(EmailSenderService emailService, ValueProvider<String> recipientAddressProvider,
            List<ValueMapProvider> valueMapProviders, Provider<Locale> language) {
        this.emailSenderService = emailService;
        this.recipientAddressProvider = recipientAddressProvider;
        this.valueMapProviders = valueMapProviders;
        this.language = language;
    }

    @Override
    public StepResult initialize() {
        // An address that does not parse throws FailureException, so no email is sent and no step
        // result is built.
        EmailAddress recipientAddress = EmailAddress.emailAddress(this.recipientAddressProvider.getValue())
                .orElseThrow(() -> new FailureException("Invalid email address"));
        LOG.info("Sending notification email to recipient: " + recipientAddress.value());

        emailSenderService.sendEmail(recipientAddress, language.get(), collectVariables());
        // Success is reached only after sendEmail returns without throwing.
        return stepResultFactory().success().build();
    }

    private Map<String, Object> collectVariables() {
        Map<String, Object> variables = new HashMap<>();
        // "NOW" is inserted first, so a provider that returns a "NOW" key overwrites it. On
        // duplicate keys, later providers in the list overwrite earlier ones because putAll runs
        // in list order.
        variables.put("NOW", new Date());
        valueMapProviders.forEach(provider -> variables.putAll(provider.provideValueMap()));
        return variables;
    }

    @Override
    public String getDescription() {
        // This is a fixed label that does not depend on configuration.
        return "Email Notification Flow Step";
    }
}
