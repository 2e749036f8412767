/*
 * Holds the values SendEmailLinkStep reads for each send: the target flow and validity for the
 * continuation token, plus the email service and the HTML flag for sending.
 */
package com.taldezo.iam.flow.shared.domain.model.step.continuation;

import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

public record SendEmailLinkStepSettings(
        FlowId targetFlowId,
        Duration validity,
        EmailService emailService,
        boolean sendAsHtml,
        Optional<String> continuationUrl,
        URI iamExternalBaseUri
) {}
